/*
 * Runs PionProgrammer's static steps against the board simulated by files in device/. Before each
 * test the board files and the register are deleted, a small firmware file P-ION_V205.hex is
 * written and checkFirmwareFile is called. The tests share PionProgrammer's static state such as
 * excelOps and bootVer, which is why the last test puts excelOps back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

// The two modes as CUSTOMER() and MANUFACTURE() join them, against the board of stubs/ in device/
public class PionProgrammerTest {
    static Path device = Paths.get("device");
    /**
     * The four bytes the tests expect at offsets 508 to 511 of the 512-byte user page.
     */
    static final byte[] CONFIG = {(byte)0x92, (byte)0x9E, 0x14, 0x24};

    @Before
    public void programFolder() throws IOException {
    	// Deleting these first keeps one test's board state (bootloader, probe, program mode,
    	// flash) from leaking into the next.
    	for (String f : new String[] {"user.bin", "bootloader", "flash.hex", "dfu", "jtag", "fuses", "secure"}) {
    		Files.deleteIfExists(device.resolve(f));
    	}
    	Files.createDirectories(device);
    	Files.deleteIfExists(Paths.get("pion_serino.xlsx"));
    	// The 04 record sets base 0x80000000, and one data record puts bytes 01 02 03 04 there.
    	Files.write(Paths.get("P-ION_V205.hex"), Arrays.asList(":0200000480007A", ":0400000001020304F2", ":00000001FF"));
    	// System.getProperty gives null when the komut property isn't set.
    	PionProgrammer.komut = System.getProperty("komut");
    	PionProgrammer.folder = new File(".").getCanonicalFile();
    	PionProgrammer.checkFirmwareFile();
    }

    /**
     * Builds an erased 512-byte user page with a MAC prefix in bytes 0 to 5, the test status at
     * offset 360 and an optional configuration at 508. The empty dfu file puts the board in
     * program mode.
     */
    static void board(int test, String bootloader, byte[] config) throws IOException {	// in program mode
    	byte[] user = new byte[512];
    	Arrays.fill(user, (byte)0xFF);
    	// The last three MAC bytes start at 0, and the factory test expects the serial number
    	// there.
    	byte[] mac = {(byte)0xB0, 0x1B, 0x7C, 0, 0, 0};
    	System.arraycopy(mac, 0, user, 0, 6);
    	user[360] = (byte)test;
    	if (config != null)		System.arraycopy(config, 0, user, 508, 4);
    	Files.write(device.resolve("user.bin"), user);
    	if (bootloader != null)		Files.write(device.resolve("bootloader"), bootloader.getBytes());
    	Files.write(device.resolve("dfu"), new byte[0]);
    }

    static byte[] userPage() throws IOException {
    	return Files.readAllBytes(device.resolve("user.bin"));
    }

    static byte[] configuration() throws IOException {
    	return Arrays.copyOfRange(userPage(), 508, 512);
    }

    @Test
    public void customerUpdateProgramsVerifiesAndStartsTheFirmware() throws IOException {
    	board(4, "1.0.2", CONFIG);
    	assertTrue(PionProgrammer.erasePion());
    	assertTrue(PionProgrammer.getDeviceInfo(false));
    	assertEquals("1.0.2", PionProgrammer.bootVer);
    	assertTrue(PionProgrammer.correctConfiguration());
    	assertTrue(PionProgrammer.ProgramMain(true));
    	// The parsed bytes are compared rather than the files, so a different record layout in
    	// flash.hex still passes.
    	assertArrayEquals(new HexFileParser(new File("P-ION_V205.hex")).parseFile(),
    			new HexFileParser(device.resolve("flash.hex").toFile()).parseFile());
    	// The dfu file disappears when batchisp's start operation runs, so its absence shows the
    	// firmware was started.
    	assertFalse(Files.exists(device.resolve("dfu")));
    }

    @Test
    public void wrongConfigurationIsRepairedAndTheUpdateStops() throws IOException {
    	// A null configuration leaves bytes 508 to 511 at 0xFF, which counts as wrong.
    	board(4, "1.0.2", null);
    	assertTrue(PionProgrammer.getDeviceInfo(false));
    	assertFalse(PionProgrammer.correctConfiguration());
    	assertArrayEquals(CONFIG, configuration());
    	assertFalse(Files.exists(device.resolve("flash.hex")));
    }

    @Test
    public void factoryLoadsTheBootloaderOverJtagAndGivesTheNextSerialNumber() throws IOException {
    	// No bootloader and no configuration, so only JTAG can reach the board, which is why the
    	// jtag file is created.
    	board(4, null, null);
    	Files.createFile(device.resolve("jtag"));
    	// The file name's V10A is what the board turns into version "1.0.A".
    	Files.write(Paths.get("P-ION_BOOTLOADER_V10A.bin"), new byte[] {1, 2, 3});
    	Files.write(Paths.get("P-ION_BOOTLOADER_CFG.dat"), CONFIG);
    	// The register holds 40 and 41, so the next serial is 42, expected as bytes 00 00 2A at
    	// offsets 3 to 5.
    	Excel_OperationsTest.kayıt(null, 40, 41);
    	assertTrue(PionProgrammer.Imalat());
    	assertEquals("1.0.A", new String(Files.readAllBytes(device.resolve("bootloader"))));
    	assertArrayEquals(CONFIG, configuration());
    	assertArrayEquals(new byte[] {0, 0, 42}, Arrays.copyOfRange(userPage(), 3, 6));
    	assertEquals(42, PionProgrammer.excelOps.Get_Last_Serial_Number());
    	assertTrue(Files.exists(device.resolve("flash.hex")));
    }

    @Test
    public void factoryStopsBeforeTheSerialNumber() throws IOException {
    	// A status byte of 3 has to stop the factory run before anything is programmed.
    	board(3, "1.0.A", CONFIG);						// tests not done
    	Excel_OperationsTest.kayıt(null, 41);
    	assertFalse(PionProgrammer.Imalat());
    	assertFalse(Files.exists(device.resolve("flash.hex")));
    	board(4, "1.0.A", CONFIG);
    	// The text row makes the register unreadable as numbers, so no next serial can be
    	// computed.
    	Excel_OperationsTest.kayıt(null, 41, "kırk iki");					// last serial number can't be read
    	assertFalse(PionProgrammer.Imalat());
    	assertEquals(-1, PionProgrammer.excelOps.Get_Last_Serial_Number());
    	// An anonymous subclass overrides the package-private method, which is possible because
    	// the test shares the default package. An unchecked exception must still end in false.
    	PionProgrammer.excelOps = new Excel_Operations() {				// an unexpected error is a failure
    		int Check_Servis_No() { throw new IllegalStateException("pion_serino.xlsx"); }
    	};
    	try {
    		assertFalse(PionProgrammer.Imalat());
    	} finally {
    		PionProgrammer.excelOps = new Excel_Operations();
    	}
    }
}
