/*
 * Standalone helper that reads a bank CSV line by line and prints one banks.add(new Bank(...))
 * source line per row, built from its first three trimmed fields.
 */
package zw.co.buydirect.buydirectpartners;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class BranchReader {

    public static void main(String... args) throws FileNotFoundException {
        Scanner scanner = new Scanner(new File("/Users/devuser/Desktop/banks_data.csv"));
        scanner.useDelimiter("\n");
        while(scanner.hasNext()){
            String string = scanner.next();
            String[] split = string.split(",");

            System.out.println("banks.add(new Bank(\"" + split[0].trim() + "\",\"" + split[1].trim() + "\",\"" + split[2].trim() + "\"));");
        }

    }
}
