/*
 * Prints only a start message and an end message, with no test steps between.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Pcs;

public class TestFramePcs2
{

    public static void main(String[] arg)
    {
        System.out.println("Rozpoczynam test... ");


        System.out.println("Zakonczylem autodetekcje... ");

    }
}
