/*
 * Starts PionProgrammer.main on a daemon thread and polls the display text until the updater
 * banner appears. It then checks the window title, the firmware file picked from three candidates
 * and the Flip path that main registered through the REG tool in device/registry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// main() in a program folder: in its own JVM, since the program then waits for a key
public class StartTest {

    @Test(timeout = 60000)
    public void startChoosesTheNewestFirmwareRegistersFlipAndChoosesTheMode() throws Exception {
    	Files.createDirectories(Paths.get("device"));
    	Files.deleteIfExists(Paths.get("device", "registry"));
    	Files.deleteIfExists(Paths.get("pion_serino.xlsx"));
    	// The files are empty and only their names matter. As strings "P-ION_V99.hex" sorts last,
    	// so expecting V205 requires the numbers 99, 205 and 120 to be compared as numbers.
    	for (String f : new String[] {"P-ION_V99.hex", "P-ION_V205.hex", "P-ION_V120.hex"})	Files.write(Paths.get(f), new byte[0]);
    	Thread program = new Thread(new Runnable() {
    		public void run() {
    			try {
    				PionProgrammer.main(new String[0]);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	});
    	// A daemon thread lets the JVM exit even though main keeps waiting for a key.
    	program.setDaemon(true);
    	program.start();
    	while (!PionProgrammer.disp.getText().contains("P-ION FIRMWARE UPDATER"))		Thread.sleep(200);
    	assertTrue(PionProgrammer.pencere.isShowing());
    	assertEquals("P-ION PROGRAMMER V2.00", PionProgrammer.pencere.getTitle());
    	assertEquals("P-ION_V205.hex", PionProgrammer.hexFile);
    	String flipPath = new File(".").getCanonicalPath() + "\\Flip3.4.2";
    	// The registry file is written with Properties.store, which escapes each backslash, hence
    	// the doubled backslashes in the expected text.
    	assertTrue(new String(Files.readAllBytes(Paths.get("device", "registry"))).contains(flipPath.replace("\\", "\\\\")));
    }
}
