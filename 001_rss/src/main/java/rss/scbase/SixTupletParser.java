/*
 * Converts a comma-separated six-number address into a dotted IP string and a decimal port string.
 * The first four numbers are the IP parts, and the last two are the high and low port bytes.
 */
package rss.scbase;

public class SixTupletParser {

    public static String[] SixTupletParse(String sixtuplet) {
        String[] IPStr = new String[4];
        String[] PortStr = new String[2];
        int index = 0;
        int seploc = 0;
        for (int i = 0; i < 4; i++) {
            seploc = sixtuplet.indexOf(",", index);
            if (seploc == -1) {
                System.out.println("comma number " + i + " not found");
                return null;
            }
            IPStr[i] = sixtuplet.substring(index, seploc);
            index = seploc + 1;
        }

        seploc = sixtuplet.indexOf(",", index);
        if (seploc == -1) {
            System.out.println("comma number 5 not found");
            return null;
        }
        PortStr[0] = sixtuplet.substring(index, seploc);
        index = seploc + 1;
        PortStr[1] = sixtuplet.substring(index);


        String ResultStr[] = new String[2];
        ResultStr[0] = IPStr[0] + "." + IPStr[1] + "." + IPStr[2] + "." + IPStr[3];
        int portno = (Integer.parseInt(PortStr[0])) * 256 + (Integer.parseInt(PortStr[1]));
        ResultStr[1] = String.valueOf(portno);

        return ResultStr;
    }


}
