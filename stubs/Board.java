// Stand-in for the P-ION board (AT32UC3A0512) and the Windows programs that reach it, so that PionProgrammer
// runs where they are not: Atmel FLIP's batchisp (USB, the board's DFU bootloader), Atmel's avr32program
// (a JTAG probe) and Windows' REG (the registry). Started by the launchers beside it:
//     java Board.java batchisp|avr32program|REG <the program's arguments>
// The board is the folder device/ in the working directory (the program folder):
//     user.bin    the 512-byte user page (absent: erased, all 0xFF)
//     bootloader  the bootloader's version, such as 1.0.A (absent: no bootloader, USB can't connect)
//     flash.hex   the flash as Intel HEX, the firmware last programmed (absent: erased)
//     dfu         there while the board is in program mode (the tester makes it: the buttons)
//     jtag        there while a JTAG probe is connected (the tester makes it)
//     fuses, secure, registry   written by avr32program and REG
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class Board {
    static final Path DEV = Paths.get("device");

    public static void main(String[] a) {
        String[] args = Arrays.copyOfRange(a, 1, a.length);
        int rc;
        try {
            rc = a[0].equals("batchisp") ? batchisp(args) : a[0].equals("avr32program") ? avr32program(args) : reg(args);
        } catch (Exception e) {
            System.out.println("ERROR: " + e);
            rc = 1;
        }
        System.exit(rc);
    }

    // batchisp -device at32uc3a0512 -hardware usb -operation <steps>: the steps run left to right on a buffer
    static int batchisp(String[] a) throws IOException {
        System.out.println("Running batchisp on " + String.join(" ", a));
        System.out.println("AT32UC3A0512 - USB - USB/DFU");
        if (!Files.exists(DEV.resolve("bootloader")) || !Files.exists(DEV.resolve("dfu"))) {
            System.out.println("Opening port.............................. FAIL    Could not open USB device.");
            return 1;
        }
        System.out.println("Reading Bootloader version.......... PASS    " + new String(Files.readAllBytes(DEV.resolve("bootloader"))).trim());
        String mem = null;
        byte[] m = null, buf = null;
        int lo = 0, hi = 0, steps = 0;
        for (int i = Arrays.asList(a).indexOf("-operation") + 1; i < a.length; steps++) {
            String op = a[i++];
            System.out.println("Running  " + op);
            switch (op) {
                case "memory":
                    mem = a[i++];
                    m = load(mem);
                    buf = new byte[m.length];
                    Arrays.fill(buf, (byte) 0xFF);
                    lo = 0;
                    hi = m.length - 1;
                    break;
                case "erase":
                    i++;
                    Arrays.fill(m, (byte) 0xFF);
                    save(mem, m);
                    break;
                case "loadbuffer":
                    int[] range = readHex(Paths.get(a[i++]), buf);
                    lo = range[0];
                    hi = range[1];
                    break;
                case "addrange":
                    lo = Integer.decode(a[i++]);
                    hi = Integer.decode(a[i++]);
                    break;
                case "fillbuffer":
                    Arrays.fill(buf, lo, hi + 1, (byte) (int) Integer.decode(a[i++]));
                    break;
                case "program":
                    System.arraycopy(buf, lo, m, lo, hi - lo + 1);
                    save(mem, m);
                    break;
                case "verify":
                    for (int f = lo; f <= hi; f++) {
                        if (m[f] != buf[f]) {
                            System.out.printf("ERROR: Memory verify failed at 0x%X%n", base(mem) + f);
                            return 1;
                        }
                    }
                    break;
                case "read":
                    System.arraycopy(m, lo, buf, lo, hi - lo + 1);
                    break;
                case "savebuffer":
                    Files.write(Paths.get(a[i++]), writeHex(base(mem), buf, lo, hi).getBytes());
                    i++;                                        // hex86
                    break;
                case "start":
                    i += 2;                                     // reset 0
                    // Only the dfu file is deleted and the reset arguments are skipped, whereas
                    // batchisp's real start leaves DFU and runs the application on the chip.
                    Files.deleteIfExists(DEV.resolve("dfu"));
                    break;
                default:
                    System.out.println("ERROR: unknown operation " + op);
                    return 1;
            }
        }
        System.out.println("Summary:  Total " + steps + "   Passed " + steps + "   Failed 0");
        return 0;
    }

    // avr32program chiperase | program ... -O<address> -Fbin FILE | writefuses ... gp=V | secureflash
    static int avr32program(String[] a) throws IOException {
        if (!Files.exists(DEV.resolve("jtag"))) {
            System.err.println("Error: no JTAG probe is connected.");
            return 1;
        }
        String last = a[a.length - 1];
        switch (a[0]) {
            case "chiperase":                                   // the user page stays
                Files.deleteIfExists(DEV.resolve("flash.hex"));
                Files.deleteIfExists(DEV.resolve("bootloader"));
                return 0;
            case "program":
                long address = 0;
                for (String w : a) if (w.startsWith("-O")) address = Long.decode(w.substring(2));
                byte[] d = Files.readAllBytes(Paths.get(last));
                // The real avr32program writes the file's bytes into flash. This stub ignores d
                // here and stores only a version string made from the file name.
                if (address == base("flash")) {                 // P-ION_BOOTLOADER_V10A.bin: 1.0.A
                    String v = last.substring(last.lastIndexOf("_V") + 2, last.lastIndexOf('.'));
                    Files.write(DEV.resolve("bootloader"), String.join(".", v.split("")).getBytes());
                    return 0;
                }
                int at = (int) (address - base("user"));
                byte[] user = load("user");
                if (at < 0 || at + d.length > user.length) {
                    System.err.printf("Error: address 0x%X is outside the user page.%n", address);
                    return 1;
                }
                System.arraycopy(d, 0, user, at, d.length);
                save("user", user);
                return 0;
            case "writefuses":
                // The real command sets the chip's fuse bits, while this stub only saves its last
                // argument as text in device/fuses.
                Files.write(DEV.resolve("fuses"), last.getBytes());
                return 0;
            case "secureflash":
                // Only an empty marker file is written. On a real chip secureflash changes its
                // protection state.
                Files.write(DEV.resolve("secure"), new byte[0]);
                return 0;
        }
        System.err.println("Error: unknown command " + a[0]);
        return 1;
    }

    // REG QUERY <key> /v NAME   and   REG ADD <key> /v NAME /t REG_SZ /d "VALUE" /f
    static int reg(String[] a) throws IOException {
        List<String> w = Arrays.asList(a);
        int v = w.indexOf("/v");
        String name = String.join(" ", w.subList(1, v)).replace("\"", "") + "\\" + a[v + 1];
        // Values go to a Java properties file under device/ instead of the Windows registry, so /t
        // and /f are ignored and QUERY always prints REG_SZ.
        Path file = DEV.resolve("registry");
        Properties p = new Properties();
        if (Files.exists(file)) try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
        if (a[0].equalsIgnoreCase("QUERY")) {
            String value = p.getProperty(name);
            if (value == null) {
                System.err.println("ERROR: The system was unable to find the specified registry key or value.");
                return 1;
            }
            System.out.println("\r\n" + name.substring(0, name.lastIndexOf('\\')));
            System.out.println("    " + a[v + 1] + "    REG_SZ    " + value + "\r\n");
            return 0;
        }
        p.setProperty(name, a[w.indexOf("/d") + 1].replace("\"", ""));
        try (Writer o = Files.newBufferedWriter(file)) {
            p.store(o, null);
        } catch (IOException e) {
            System.out.println("ERROR: Access is denied.");
            return 1;
        }
        System.out.println("The operation completed successfully.");
        return 0;
    }

    static long base(String mem) {
        return mem.equals("user") ? 0x80800000L : 0x80000000L;
    }

    static byte[] load(String mem) throws IOException {
        byte[] m = new byte[mem.equals("user") ? 512 : 512 * 1024];
        Arrays.fill(m, (byte) 0xFF);
        Path f = DEV.resolve(mem.equals("user") ? "user.bin" : "flash.hex");
        if (!Files.exists(f)) return m;
        if (mem.equals("user")) return Arrays.copyOf(Files.readAllBytes(f), 512);
        readHex(f, m);
        return m;
    }

    static void save(String mem, byte[] m) throws IOException {
        if (mem.equals("user")) {
            Files.write(DEV.resolve("user.bin"), m);
            return;
        }
        int lo = 0, hi = m.length - 1;
        while (lo <= hi && m[lo] == (byte) 0xFF) lo++;
        while (hi >= lo && m[hi] == (byte) 0xFF) hi--;
        if (lo > hi) Files.deleteIfExists(DEV.resolve("flash.hex"));
        else Files.write(DEV.resolve("flash.hex"), writeHex(base(mem), m, lo, hi).getBytes());
    }

    // Lays the data of an Intel HEX file into m, by address within the memory; returns the lowest and highest offset
    static int[] readHex(Path file, byte[] m) throws IOException {
        int lo = m.length, hi = -1;
        long upper = 0;
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (!line.startsWith(":") || line.length() % 2 == 0) throw new IOException("not Intel HEX: " + line);
            byte[] r = new byte[line.length() / 2];
            int sum = 0;
            for (int f = 0; f < r.length; f++) sum += r[f] = (byte) Integer.parseInt(line.substring(2 * f + 1, 2 * f + 3), 16);
            if (r.length < 5 || r.length != (r[0] & 0xFF) + 5 || (sum & 0xFF) != 0) throw new IOException("not Intel HEX: " + line);
            int address = ((r[1] & 0xFF) << 8) | (r[2] & 0xFF), type = r[3];
            if (type == 1) break;
            if (type == 2) upper = (((r[4] & 0xFF) << 8) | (r[5] & 0xFF)) << 4;
            if (type == 4) upper = (long) (((r[4] & 0xFF) << 8) | (r[5] & 0xFF)) << 16;
            for (int f = 0; type == 0 && f < (r[0] & 0xFF); f++) {
                int at = (int) ((upper + address + f) & (m.length - 1));    // absolute or offset
                m[at] = r[4 + f];
                lo = Math.min(lo, at);
                hi = Math.max(hi, at);
            }
        }
        return new int[] {lo, hi};
    }

    static String writeHex(long base, byte[] m, int lo, int hi) {
        StringBuilder s = new StringBuilder();
        long upper = -1;
        for (int f = lo; f <= hi; ) {
            long address = base + f;
            if (address >>> 16 != upper) {
                upper = address >>> 16;
                s.append(record(4, 0, new byte[] {(byte) (upper >> 8), (byte) upper}));
            }
            int n = (int) Math.min(Math.min(16, hi - f + 1), 0x10000 - (address & 0xFFFF));
            s.append(record(0, (int) (address & 0xFFFF), Arrays.copyOfRange(m, f, f + n)));
            f += n;
        }
        return s.append(":00000001FF\r\n").toString();
    }

    static String record(int type, int address, byte[] d) {
        int sum = d.length + (address >> 8) + (address & 0xFF) + type;
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", d.length, address, type));
        for (byte b : d) {
            s.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return s.append(String.format("%02X\r\n", -sum & 0xFF)).toString();
    }
}
