/*
 * Callback Pie runs on its scan thread for each matching file.
 */
package name.quarovo.bart.util.file.pie;

public interface PieListener {

    public void fileDetectedInPie(PieEvent e);
}
