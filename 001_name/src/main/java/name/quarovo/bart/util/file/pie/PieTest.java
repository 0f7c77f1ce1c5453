/*
 * Manual driver: for ten seconds it takes files whose names contain "tets" from a fixed directory,
 * prints an unzip command for each, then stops the Pie.
 */
package name.quarovo.bart.util.file.pie;

public class PieTest implements PieListener {

    public static void main(String[] args) {
        Pie pie = new Pie("D:\\PIE", "tets");
        PieTest pieTest = new PieTest();
        pie.addListener(pieTest);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        pie.terminate();
    }

    @Override
    public void fileDetectedInPie(PieEvent e) {
        System.out.println("unzip -o " + e.getFile().getName());
    }
}
