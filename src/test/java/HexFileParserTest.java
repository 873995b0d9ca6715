/*
 * Tests HexFileParser on temporary files written line by line: one layout check and one
 * line-number check for each broken record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class HexFileParserTest {

    static File dosya(String... satırlar) throws IOException {
    	File f = File.createTempFile("user", ".hex");
    	f.deleteOnExit();
    	Files.write(f.toPath(), Arrays.asList(satırlar));
    	return f;
    }

    @Test
    public void extendedAddressAndTwoDataRecordsGiveTheBytesFromTheLowestAddress() throws IOException {
    	// The 04 record sets base 0x80800000. Two bytes go to offsets 0 and 1 and one to offset 3,
    	// so offset 2 is filled with 0xFF.
    	File f = dosya(":020000048080FA", ":02000000B01B33", ":010003002AD2", ":00000001FF");
    	assertArrayEquals(new byte[] {(byte)0xB0, 0x1B, (byte)0xFF, 0x2A}, new HexFileParser(f).parseFile());
    }

    @Test
    public void brokenRecordsNameTheirLine() throws IOException {
    	// In order: a checksum off by one, a missing colon, the non-hex digit G, and a count of 03
    	// with only two data bytes.
    	for (String bozuk : new String[] {":02000000B01B34", "02000000B01B33", ":02000000B01G33", ":03000000B01B33"}) {
    		try {
    			new HexFileParser(dosya(":020000048080FA", bozuk)).parseFile();
    			fail(bozuk);
    		} catch (IOException e) {
    			assertTrue(e.getMessage(), e.getMessage().contains("satır 2: " + bozuk));
    		}
    	}
    }
}
