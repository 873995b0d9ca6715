/*
 * Turns an Intel HEX file into one contiguous byte array. Each line is decoded from hex pairs,
 * then checked for the leading colon, odd length, byte count and checksum, and any failure is
 * thrown with its line number. Data bytes are kept in a TreeMap keyed by absolute address, built
 * from the base set by type 02 and 04 records. Reading stops at the end record, and other record
 * types are skipped. The map is then laid out from its lowest to its highest key.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class HexFileParser {		// Intel HEX dosyasını en düşük adresten en yüksek adrese bayt dizisine çevirir
    File file;

    public HexFileParser(File file) {
    	this.file = file;
    }

    public byte[] parseFile() throws IOException {
    	// Because this is a map, a later record for the same address overwrites the earlier byte.
    	TreeMap<Long, Byte> veri = new TreeMap<Long, Byte>();
    	long taban = 0;											// 02 ve 04 kayıtlarının verdiği taban adres
    	BufferedReader dosya = new BufferedReader(new FileReader(file));
    	try {
    		String satır;
    		for (int no = 1; (satır = dosya.readLine()) != null; no++) {
    			satır = satır.trim();
    			if (satır.isEmpty())	continue;
    			// All bytes after the colon, e.g. ":02000000B01B33" has 15 characters and gives
    			// (15-1)/2 = 7 bytes: count, two address bytes, type, two data bytes and checksum.
    			int[] k = new int[(satır.length() - 1) / 2];	// LL AAAA TT veri CC
    			int toplam = 0;
    			for (int f = 0; f < k.length; f++) {
    				// The offset of 1 skips the colon. A non-hex character gives -1 from
    				// Character.digit and is rejected at once.
    				int h = Character.digit(satır.charAt(2*f + 1), 16);
    				int l = Character.digit(satır.charAt(2*f + 2), 16);
    				if (h < 0 || l < 0)		throw kayıtHatası(no, satır);
    				k[f] = h * 16 + l;
    				toplam += k[f];
    			}
    			// A valid record has count + 5 bytes, and the sum of all its bytes including the
    			// checksum is 0 modulo 256. The colon and length are checked only after decoding,
    			// but the message is the same.
    			if (!satır.startsWith(":") || satır.length() % 2 == 0 || k.length < 5
    					|| k.length != k[0] + 5 || (toplam & 0xFF) != 0) {
    				throw kayıtHatası(no, satır);
    			}
    			int adres = k[1] * 256 + k[2];
    			if (k[3] == 0) {
    				for (int f = 0; f < k[0]; f++)	veri.put(taban + adres + f, (byte)k[4 + f]);
    			} else if (k[3] == 1) {
    				break;
    			} else if (k[3] == 2) {
    				// A type 02 record gives a segment that is multiplied by 16, e.g. 1000 gives
    				// 0x10000.
    				taban = (k[4] * 256 + k[5]) * 16L;
    			} else if (k[3] == 4) {
    				// A type 04 record gives the upper 16 bits of the address, e.g. 8080 gives
    				// base 0x80800000.
    				taban = (k[4] * 256L + k[5]) << 16;
    			}
    		}
    	} finally {
    		dosya.close();
    	}
    	// A file with no data records, or only an end record, yields an empty array.
    	if (veri.isEmpty())		return new byte[0];
    	long ilk = veri.firstKey();
    	// Length is the span from the first to the last address written, e.g. bytes at offsets 0,
    	// 1 and 3 give 4.
    	byte[] b = new byte[(int)(veri.lastKey() - ilk + 1)];
    	Arrays.fill(b, (byte)0xFF);									// Kayıtta olmayan baytlar silinmiş
    	for (Map.Entry<Long, Byte> e : veri.entrySet())	b[(int)(e.getKey() - ilk)] = e.getValue();
    	return b;
    }

    static IOException kayıtHatası(int no, String satır) {
    	return new IOException("Geçersiz Intel HEX kaydı, satır " + no + ": " + satır);
    }
}
