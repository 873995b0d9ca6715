/*
 * Loads the newest P-ION firmware file from the working folder onto a device by running external
 * command-line programmer and JTAG tools, and shows all progress in a key-driven Swing console
 * window. main sets up the window, the language, the tool paths and a registry entry. It then
 * enters one of two endless loops: a production flow when pion_serino.xlsx is present, otherwise a
 * customer update flow. Each step runs an external process through batchit, which returns the exit
 * code and leaves the captured text in genS and any bootloader version in bootVer. getDeviceInfo
 * fills MACV from the device's 512-byte user page, and correctConfiguration, checkMAC and the
 * serial-number logic in Imalat read MACV afterwards.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class PionProgrammer extends JFrame {
    private static final long serialVersionUID = 1243232641313635503L;
    /**
     * Path of the JTAG tool. The jtag system property can override it. Only Imalat and the dev
     * branch of getDeviceInfo use it.
     */
    static String jtag = System.getProperty("jtag", "C:\\Program Files (x86)\\Atmel\\AVR Tools\\AVR32 Studio\\plugins\\com.atmel.avr.utilities.win32.x86_3.0.0.201009140848\\os\\win32\\x86\\bin\\avr32program.exe");
    /**
     * Set in main from the komut system property. Every USB programming command in this class
     * starts with it.
     */
    static String komut;
    static File  folder;
    /**
     * Set by batchit from the last five characters of a bootloader-version output line. It is
     * reset to null whenever a command takes batchit's stdout branch.
     */
    static String bootVer = null;
    /**
     * Highest number found in a firmware file name by checkFirmwareFile. For example, 205 is
     * printed as 2.05.
     */
    static int versiyon = 0;
    static String hexFile = "";
    static int dil = 0;					// 0:TR  1:EN
    static int actualSeri = -1;
    /**
     * User-page bytes stored as values 0 to 255. Bytes 0–2 hold the MAC prefix, 3–5 the serial,
     * 6–7 the firmware version, 8–19 the gateway, mask and IP, 360 the last test, and 508–511 a
     * configuration signature.
     */
    static int MACV[] = new int[512];
    /**
     * Set by the key listener and cleared by waitForKey before each prompt.
     */
    static boolean tus = false;
    /**
     * Output captured by the latest batchit call. main reads it to check the registry query.
     */
    static String genS = "";
    static JFrame pencere = new JFrame("P-ION PROGRAMLAYICI   V2.00");
    static JTextArea disp = new JTextArea();
    static Excel_Operations excelOps = new Excel_Operations();

    public static void main(String[] args) throws IOException {
    	UYU(2000);
        // JFrame actions
        KeyListener tusKontrol = new KeyListener() {
            public void keyTyped(KeyEvent e) {}
            public void keyPressed(KeyEvent e) {tus = true;}
            public void keyReleased(KeyEvent e) {}
        };
        Container contentPane = pencere.getContentPane();
        disp.setFont(new Font("Monospaced",Font.BOLD,15));
        disp.setForeground(Color.white);
        disp.setEditable(false);
        DefaultCaret caret = (DefaultCaret)disp.getCaret();
        // ALWAYS_UPDATE moves the caret with every append, so the scroll pane keeps the newest
        // output in view.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        contentPane.add(disp, BorderLayout.SOUTH);
        JScrollPane scrollPane = new JScrollPane(disp);
        scrollPane.setPreferredSize(new Dimension(680, 750));
        contentPane.add(scrollPane, BorderLayout.CENTER);
        pencere.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        java.awt.Image img = Toolkit.getDefaultToolkit().getImage("ontrol_icon.jpg");
        pencere.setIconImage(img);
        pencere.pack();
        pencere.setVisible(true);
        disp.setBackground(Color.black);
        disp.setForeground(Color.white);
        // The listener is attached to the text area, so a key press only counts while the area has
        // focus.
        disp.addKeyListener(tusKontrol);
        // dil
        String lisan = System.getProperty("user.language");
        // Any user language other than tr sets dil to 1, which switches every YAZ, showError and
        // waitForKey message to English.
        if (!lisan.equals("tr")) {
        	dil = 1;
        	pencere.setTitle("P-ION PROGRAMMER V2.00");
        }
        // Folder
        File dir1 = new File (".");
        // The canonical working directory is the base for the firmware search, the default komut
        // path and the registry path.
        folder = new File(dir1.getCanonicalPath());
        // Komut file
        komut = System.getProperty("komut", folder.toString() + "\\Flip3.4.2\\bin\\batchisp.exe");
        // Runtime.exec(String) splits a command at whitespace. So any character at or below 32
        // (space and control characters) or above 127 ends the program through ERROR_QUIT.
        for (int f = 0; f < komut.length(); f++) {			// Non-english
        	if ((komut.charAt(f) > 127) || (komut.charAt(f) <= 32)) {
        		ERROR_QUIT	("Program yolunda Türkçe karakter veya boşluk olmamalıdır!", 
        					 "The program path must not contain any NON-ENGLISH characters or space!" );
        	}
        }
        // Find firmware files
        checkFirmwareFile();
        // Check registry
        String flipPath = folder.toString() + "\\Flip3.4.2";			// Set flip registry
        String key = "\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\flip.exe\" /v Path";
        // The key text contains "flip", so batchit routes this query through its stdout branch and
        // genS receives the query output.
        batchit("REG QUERY " + key, false);
        // The path is written only when the query output lacks it. The second query confirms the
        // write, and a write that did not take leaves flipPath absent, which quits.
        if (!genS.contains(flipPath)) {
        	batchit("REG ADD " + key + " /t REG_SZ /d " + "\"" + flipPath + "\"" + " /f", false);
        }
        batchit("REG QUERY " + key, false);
        if ( !genS.contains(flipPath) ) {
        	ERROR_QUIT(	"Programı Yönetici olarak çalıştırınız!", "Please run the program as Administrator!");
        }
		// Serino file
		boolean seriNoExists = new File("pion_serino.xlsx").exists();
        // The mode is chosen once, by whether the serial workbook exists in the working directory.
        if (seriNoExists) {
        	MANUFACTURE();
        } else {
        	CUSTOMER();
        }
    }
    
    /**
     * Each pass of this endless loop resets the colours left by the previous result, runs Imalat,
     * shows its result, then waits for a key and clears the screen.
     */
    static void MANUFACTURE() {
        while (true) {
            disp.setBackground(Color.black);
            disp.setForeground(Color.white);
            BAS("****************************************************************\r\n");
            BAS("************ ACME A.Ş. İMALAT P-ION PROGRAMLAYICI **************\r\n");
            BAS("****************************************************************\r\n\r\n");
            Program_Start();
            SHOW_RESULT(Imalat());
            BAS("\r\n");
            programAgain();
        }
    }
    
    static void CUSTOMER() {
        while (true) {
            disp.setBackground(Color.black);
            disp.setForeground(Color.white);
            BAS("***************************************************************************\r\n");
            if (dil == 0) {
            	BAS("************************ P-ION YAZILIM GÜNCELLEYİCİ ***********************\r\n");
            } else {
            	BAS("************************** P-ION FIRMWARE UPDATER *************************\r\n");
            }
            BAS("***************************************************************************\r\n\r\n");
            Program_Start();
            boolean r = true;		// result
            // The first erase doubles as a connection test. If the device is not already in
            // program mode, waitForButtons retries while the user presses the buttons.
            if (!erasePion()) {
                r = waitForButtons();
            }
            if (r) {
    			YAZ("P-ION'a bağlanıldı.", "Connection is OK.", 1);
            	// The user page must be readable and carry the configuration signature. Only then
            	// does ProgramMain(true) erase again, program, and start the firmware.
            	if (getDeviceInfo(false)) {
            		if (correctConfiguration()) {
            			SHOW_RESULT(ProgramMain(true));
                    }
                }
            }
            programAgain();
        }
    }
    
    /**
     * Shared start of both loops: shows the version to be loaded, waits for a key, then announces
     * the connection attempt.
     */
    static void Program_Start() { 
    	YAZ("Yüklenecek Versiyon : ",
    		"The Firmware Version to be loaded : ", 0);
		printVersion(versiyon);
		BAS("\r\n");
		waitForKey("Programlamaya başlamak için herhangi bir tuşa basınız.",
				   "Press any key to start programming.");
		BAS("\r\n");
		YAZ("P-ION'a bağlanılıyor...", "Connecting to P-ION...", 1);
    }
    
    /**
     * Production flow. Each step returns false right after showing an error, so the first failure
     * ends the pass and SHOW_RESULT turns the screen red.
     */
    static boolean Imalat () {
        try {
    		BAS("JTAG bağlantısı kontrol ediliyor.\r\n");
            // Exit code 0 from chiperase means the JTAG tool reached a chip. Only then are the
            // bootloader, its configuration, the fuses and secureflash applied, in that order.
            // Otherwise the flow goes straight to the program-mode wait, and the bootloader check
            // below decides whether to continue.
            if (batchit(jtag + " chiperase", false) == 0) {
        		BAS("Mikrokontrolör silindi...\r\n");
    			String bootError = "BOOTLOADER yükleme işlemi BAŞARISIZ!!!";
    			if (batchit(jtag + " program -finternal@0x80000000,512Kb -cxtal -e -v -O0x80000000 -Fbin P-ION_BOOTLOADER_V10A.bin", false) != 0) {
        			showError(bootError, "");         				return false;
        		}
        		BAS("BOOTLOADER yüklendi...\r\n");			// BootLoader
    			if (batchit(jtag + " program -finternal@0x80000000,512Kb -cxtal -v -O0x808001FC -Fbin P-ION_BOOTLOADER_CFG.dat", false) != 0) {
        			showError(bootError, "");         				return false;
            	}
        		BAS("BOOTLOADER konfigürasyonu yüklendi...\r\n");
            	if (batchit(jtag + " writefuses -finternal@0x80000000,512Kb gp=0x7c07ffff", false) != 0) {
        			showError(bootError, "");         				return false;
            	}
        		BAS("BOOTLOADER sigortaları programlandı...\r\n");
        		if (batchit(jtag + " secureflash", false) != 0) {
        			showError(bootError, "");         				return false;
            	}
        		BAS("Program kilitlendi...\r\n");
            }
            if (!waitForButtons()) 	return false;
            if (!getDeviceInfo(false)) 	return false;
            if (!correctConfiguration()) { return false; }
            // bootVer was captured by batchit while getDeviceInfo ran the user-page read. Calling
            // equals on the literal keeps a null bootVer from throwing.
            if (!"1.0.A".equals(bootVer)) {
            	showError("BOOTLOADER yüklenmemiş, programlama cihazını bağlayarak tekrar deneyiniz.", "");
            	return false;
            }
            BAS("\r\nEn son yapılmış test : " + MACV[360]);
            // Byte 360 must hold exactly 4, or programming stops before the firmware is written.
            if (MACV[360] != 4) {
            	showError("Bu cihazın testleri eksik, program yüklemeden önce test programını yükleyerek testleri tamamlayınız!", "");
            	return false;
            }
            BAS(" - Testler tamam.\r\n");
    		BAS("\r\nP-ION yazılımı yükleniyor...\r\n");
    		// No separate erase or start here, because waitForButtons already erased flash through
    		// erasePion.
    		if (!ProgramMain(false)) { return false; }
            BAS("Seri no kontrol ediliyor.\r\n\r\n");
            if (!checkMAC()) { return false; }
            // A serial of 0 means user bytes 3–5 are all zero, so the device has never been given
            // a serial number.
            if (actualSeri == 0) {
            	// A result of 0 asks for a new serial, -1 is rejected, and any other value is a
            	// service serial the operator must confirm.
            	int seri = excelOps.Check_Servis_No();
            	if (seri == 0) {
            		BAS("Bu cihaza ilk kez seri numarası verilecek.\r\n");
            		seri = excelOps.Get_Last_Serial_Number() + 1;
            		// A result of -1 from the last-serial call makes seri 0 after the increment,
            		// so that case is reported as a record error.
            		if (seri == 0) {
            			showError("Serino kayıt hatası!", "");
            			return false;
            		}
            		if (!excelOps.Write_New_Record(seri, true, true, versiyon)) {
            			showError("Yeni seri numarası verilemedi!", "");
            			return false;
            		}
            	} else {
            		if (seri == -1) {	
            			showError("Yanlış SERVİS seri numarası, vermek istediğiniz numarayı kontrol ediniz!", "");
            			return false;
            		}
            		// Magenta marks the service-serial path while the operator confirms.
            		disp.setBackground(Color.MAGENTA);
            		BAS("Bu cihaza servis seri numarası verilecek.\r\n");
            		BAS("Verilecek Seri No:" + seri + "\r\n");
    				waitForKey("Onaylamak için herhangi bir tuşa basınız.", "");
    				if (!excelOps.Write_New_Record(seri, false, true, versiyon)) {
    					showError("Servis seri numarası verilemedi!", "");
    					return false;
    				}
            	}
        		BAS("******************************************************\r\n");
        		BAS("Cihaza verilen Seri No : " + seri + "\r\n");
        		BAS("******************************************************\r\n");
        		// The serial is split big-endian into user bytes 3, 4 and 5, the same layout
        		// getDeviceInfo reads back. For example, 70000 is 0x011170, so seri2=1, seri1=17
        		// and seri0=112.
        		int seri0 = (seri) & 0xFF;
            	int seri1 = (seri >> 8) & 0xFF;
            	int seri2 = (seri >> 16) & 0xFF;
            	if (batchit(komut + " -device at32uc3a0512 -hardware usb -operation memory user "  // Seri no 3 bayt
						+ "addrange 3 3 fillbuffer " + seri2 + " "
        				+ "addrange 4 4 fillbuffer " + seri1 + " "
        				+ "addrange 5 5 fillbuffer " + seri0 + " "
        				+ "addrange 3 5 program verify", false) != 0) {
        			showError("Seri no verme işlemi BAŞARISIZ!!!", "");
        			return false;
            	}
            	BAS("Seri numarası cihaza kaydedildi.\r\n");
        		// reset starts the new firmware, and its outcome becomes the result of the whole
        		// pass.
        		return reset();
            } else {
        		BAS("******************************************************\r\n");
        		BAS("Bu cihazın zaten seri numarası var : " + actualSeri + "\r\n");
        		BAS("******************************************************\r\n");
    			if (!excelOps.Write_New_Record(actualSeri, false, false, versiyon)) {
    				showError("Yeni versiyon kaydı işlenemedi!", "");
    				return false;
    			}
    			if (!reset()) return false;
    			// Cyan is set only on this path. SHOW_RESULT reads it to print the no-new-serial
    			// note and keep cyan instead of turning green.
    			disp.setBackground(Color.cyan);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * With reset true the flash is erased first and "start reset 0" is appended, so the device
     * runs the new firmware right after verification. dump is true, so programmer output is shown
     * while it runs.
     */
    static boolean ProgramMain (boolean reset) {		// reset = true -> önce sil, yüklemeden sonra başlat
        String com = komut + " -device at32uc3a0512 -hardware usb -operation memory flash loadbuffer " + hexFile + " program verify";
        if (reset) {
            if (batchit(komut + " -device at32uc3a0512 -hardware usb -operation memory flash erase F", false) != 0) {
                showError(  "Silme işlemi başarısız. P-ION'un bağlı ve program modunda olduğunu kontrol ediniz!",
	                        "Erasing failed, check if P-ION is connected and in program mode!"); 
						return false;
            }
            com += " start reset 0";
        }	
        if (batchit(com, true) != 0) {
        	showError("Program yükleme işlemi BAŞARISIZ!", "Firmware updating operation FAILED!");
				return false;
        }   
        return true;
    }
    
    static void programAgain() {
        BAS("\r\n");
        waitForKey("Tekrar programlamak için herhangi bir tuşa basınız.",
        		   "Press any key to program again.");
        disp.setText("");
    }
    
    /**
     * The version is the text between "P-ION_V" (seven characters) and ".hex". For example,
     * P-ION_V205.hex gives 205, and a file with a larger number replaces both versiyon and
     * hexFile.
     */
    static void checkFirmwareFile() {	// Aktif klasördeki en yüksek versiyonlu firmware dosyasını bulur
    	versiyon = 0;
        File[] listOfFiles = folder.listFiles();
        for (int f = 0; f < listOfFiles.length; f++) {
            if (listOfFiles[f].isFile()) {
            	String tmp = listOfFiles[f].getName();
            	if (tmp.startsWith("P-ION_V") && tmp.endsWith(".hex")) {
            		String filever = tmp.substring(7, (tmp.length() - 4));
            		if (Integer.parseInt(filever) > versiyon) {
            			versiyon = Integer.parseInt(filever);
            			hexFile = tmp;
            		}
            	}
            }
        }
        // If no matching file was found, versiyon stays 0 and the program quits.
        if (versiyon == 0) {
        	ERROR_QUIT("P-ION program dosyası bulunamadı!!!", "P-ION firmware file not found!!!");
        }
    }
    
    /**
     * Makes up to 50 erase attempts, each a separate process run, and prints a dot after each
     * failure. The first erase that exits with 0 means the device has entered program mode.
     */
    static boolean waitForButtons() {
    	YAZ("Butonlara basarak program moduna giriniz.",
    		"Please press the buttons to enter the programming mode.", 1);
        for (int t = 0; t < 50; t++) {
        	if (erasePion()) { BAS("\r\n");								return true; }
        	BAS(".");
        }
        BAS("\r\n");
   		showError("Butonlara basılmadığı için işlem sonlandırıldı!",
   				  "You could not succeed to press the buttons, the operation is terminated!");
   		return false;
    }

    /**
     * Exit code 0 from a full flash erase counts as success, and callers use this as their
     * connection test.
     */
    static boolean erasePion() {
        if (batchit(komut + " -device at32uc3a0512 -hardware usb -operation memory flash erase F", false) == 0) {	return true; }
    	return false;
    }
    
    /**
     * With dev true, the JTAG tool reads 0x200 (512) bytes starting at 0x80800000 into user.bin.
     * Otherwise the USB programmer saves user addresses 0–511 to user.hex, which HexFileParser
     * turns into bytes.
     */
    static boolean getDeviceInfo(boolean dev) {		// dev : JTAG ile oku
    	byte[] b = null;
    	try {
    		if (dev) {
    			batchit(jtag + " read -O0x80800000 -s0x200 -Fbin -ouser.bin", true);
    			FileInputStream dosya = new FileInputStream("user.bin");
    			byte[] c = new byte[512];
    			dosya.read(c);
    			b = c;
    			dosya.close();
    		} else {
    			if (batchit(komut + " -device at32uc3a0512 -hardware usb -operation memory user addrange 0 511 read savebuffer user.hex hex86", false) != 0) {
    				showError("Cihaz bilgisi okunamadı!", "Device information cannot be read!");
    				return false;
    			}
    			File userfile = new File("user.hex");
    			HexFileParser hfp = new HexFileParser(userfile);
    			b = hfp.parseFile();
    		}
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
		} catch (IOException e) {
    		e.printStackTrace();
		}
    	// Java bytes are signed, so 256 is added to negative values. For example, -110 becomes 146
    	// (0x92).
    	for (int f = 0; f<512; f++) {
    		MACV[f] = b[f];
    		if (MACV[f] < 0)	MACV[f] += 256;
    	}
   		BAS("---------------------------------------------------------------------\r\n");
   		YAZ("Yüklü Yazılım Versiyonu : ", "Actual Firmware Version : ", 0);
   		// Bytes 6 and 7 form a big-endian version. For example, 0x00 and 0xCD give 205, shown as
   		// 2.05.
   		printVersion(MACV[6]*256 + MACV[7]);
   		YAZ("BOOTLOADER Versiyonu    : ", "BOOTLOADER Version      : ", 0);
   		BAS(bootVer + "\r\n");
   		// Bytes 3–5 form the serial. For example, 0x01, 0x02, 0x03 gives 65536 + 512 + 3 = 66051.
   		actualSeri = MACV[3]*65536 + MACV[4]*256 + MACV[5];
   		YAZ("Seri no                 : ", "Serial number           : ", 0);
   		BAS(actualSeri + "\r\n");
   		
   		YAZ("MAC Adresi              : ", "MAC Address             : ", 0);
   		// Hex digits are printed without zero padding, so 0x0B shows as B.
   		for (int f=0; f<6; f++)		{ BAS(Integer.toHexString(MACV[f]).toUpperCase() + " "); }
   		
   		BAS("\r\n");
   		YAZ("IP Adresi               : ", "IP Address              : ", 0);
   		// Addresses are stored in reverse block order: IP at 16–19, mask at 12–15, gateway at
   		// 8–11.
   		BAS((MACV[16] + "." + MACV[17] + "." + MACV[18] + "." + MACV[19]));
   		BAS("\r\n");
   		YAZ("Subnet Mask             : ", "Subnet Mask             : ", 0);
   		BAS((MACV[12] + "." + MACV[13] + "." + MACV[14] + "." + MACV[15]));
   		BAS("\r\n");
   		YAZ("Gateway Address         : ", "Gateway Address         : ", 0);
   		BAS((MACV[8] + "." + MACV[9] + "." + MACV[10] + "." + MACV[11]));
   		BAS("\r\n");
   		BAS("---------------------------------------------------------------------\r\n");
    	return true;
    }
    
    /**
     * Returns true only when the four signature bytes match. Otherwise it writes them back (0x14
     * and 0x24 are the 20 and 36 compared here) and returns false either way, so the user must
     * start programming again.
     */
    static boolean correctConfiguration() {
    	if (		(MACV[508] == 0x92) && (MACV[509] == 0x9E) 
    			&&	(MACV[510] == 20) && (MACV[511] == 36)) {
    		return true;
    	} else {
			showError("Sistem kayıt hatası!", "System configuration error!");
			showError("Düzeltme işlemi deneniyor...", "Trying to correct the error...");
			if (batchit(komut + " -device at32uc3a0512 -hardware usb -operation memory user "
							  + "addrange 508 508 fillbuffer 0x92 "
							  + "addrange 509 509 fillbuffer 0x9E "
							  + "addrange 510 510 fillbuffer 0x14 "
							  + "addrange 511 511 fillbuffer 0x24 "
							  + "addrange 508 511 program verify", false) != 0) {
				showError("Düzeltme başarısız!", "The correction failed!");
			} else {
				showError("Düzeltme uygulandı, programlamayı tekrar deneyiniz.",
						 "The correction is applied, please try the programming again.");
			}
    	}
    	return false;
    }
    
    static boolean checkMAC() {
    	// Only the first three MAC bytes are compared. Bytes 3–5 hold the serial.
    	if ((MACV[0] == 0xB0) && (MACV[1] == 0x1B) && (MACV[2] == 0x7C)) {
    		return true;
    	} else {
    		showError("MAC adresi hatası!", "MAC address error!");
    		return false;
    	}
    }
    
    //-----------------    COMMAND SECTION    -------------------------------------------------------------------------
    
    static int batchit(String command,  boolean dump) { 					// dump=true -> çıktıyı ekrana yaz
    	// The value 50 is returned when exec or waitFor throws, so callers see that as an ordinary
    	// non-zero failure.
    	int exitVal = 50;
    	InputStream stderr = null;
    	InputStream stdout = null;
    	// Cleared on each call so callers only ever see this command's output.
    	genS = "";
    	String lineout = null, lineerr = null;
        BufferedReader out = null;
        BufferedReader err = null;
        int len = 0;
        try {
            Process pr = Runtime.getRuntime().exec(command);
            // Commands containing either spelling (the default komut path does) go to the stdout
            // branch. Any other command has only its stderr read.
            if (!command.contains("Flip") && !command.contains("flip")) {	// Flip dışındaki komutlar
                stderr = pr.getErrorStream();
                err = new BufferedReader(new InputStreamReader(stderr));
                while ((lineerr = err.readLine()) != null) {
                	// stderr text is shown and added to genS only when dump is true.
                	if (dump) {	
                 		String p = lineerr + "\r\n";
                 		BAS("[Stderr]:" + p);
                 		genS += p;
                 	}
                }
                err.close();
            } else {														// Programlama komutları
            	bootVer = null;
                stdout = pr.getInputStream();
                out = new BufferedReader(new InputStreamReader(stdout));
                while ((lineout = out.readLine()) != null) {
                 	String p = lineout + "\r\n";
					if (dump) {
						// Lines with these prefixes, and lines starting with a carriage return,
						// stay off screen but still go into genS.
						if (!lineout.startsWith("Running") && !lineout.startsWith("AT32") 
								&& !lineout.startsWith("WARNING") && !lineout.startsWith("Summary")) {
							if (p.codePointAt(0) != 13) {	// \r ile başlayan satırlar
								// len counts every character shown, so the success path below can
								// remove exactly that text.
								BAS(p);	len += p.length();    
							}
						}	
                 	}
					if (lineout.startsWith("Reading Bootloader version")) {
						bootVer = lineout.substring((lineout.length()-5), lineout.length());
					}
					genS += p;
                }
                out.close();
            }
            // Both streams are read to the end before waiting, so the exit code is taken after all
            // output has been consumed.
            exitVal = pr.waitFor();
            if (exitVal == 0) {
                // On success the shown output is cut from the end of the display, so only failed
                // commands leave their output visible. When nothing was shown, len is 0 and the
                // range is empty.
                disp.replaceRange(null, disp.getText().length() - len, disp.getText().length());
            }
        } catch (IOException e) { e.printStackTrace();
        } catch (InterruptedException e) { e.printStackTrace(); }
		return exitVal;
    }
    
    /**
     * Runs only the programmer's start operation, which restarts the device without touching
     * memory.
     */
    static boolean reset() {
		String com = komut + " -device at32uc3a0512 -hardware usb -operation start reset 0";
		if (batchit(com, false) != 0) {
			showError("RESET işlemi BAŞARISIZ!!!", "");
			return false;
		}
		return true;
    }

    
    /**
     * Failure turns the screen red. Success turns it green unless Imalat left it cyan, in which
     * case cyan is kept and a note is added.
     */
    static void SHOW_RESULT(boolean result) {
    	if (!result) {
    		disp.setBackground(Color.red);
			YAZ("PROGRAMLAMA BAŞARISIZ!!!", "FIRMWARE UPDATE FAILED!!!", 2);
    	} else {
    		disp.setForeground(Color.black);
    		BAS("\r\n\r\n");
    		BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
    		YAZ("                  ...PROGRAMLAMA BAŞARILI...",
    				"             ...FIRMWARE UPDATE IS SUCCESSFUL...", 1);
    		BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
    		BAS("                        VERSION : ");
    		printVersion(versiyon);
    		BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
    		// The cyan from Imalat's existing-serial branch is the only signal that no serial
    		// number was assigned.
    		if (disp.getBackground() == Color.cyan) {
        		BAS("        Seri no verilmedi, sadece yeni versiyon yüklendi.\r\n");
        		BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n");
    		} else {
    			disp.setBackground(Color.green);
    		}
    	}
    }
    
    /**
     * Splits hundreds from a two-digit remainder. For example, 205 prints 2.05 and 7 prints 0.07.
     */
    static void printVersion(int ver) {
		BAS(ver/100 + ".");
		BAS(String.format("%02d\r\n",ver%100));
    }

    /**
     * satır is the number of line breaks appended after the chosen message.
     */
    static void YAZ(String tr, String en, int satır) {
    	if (dil == 0) 		disp.append(tr);
    	else 				disp.append(en);
    	for (int f=0; f<satır; f++) {
    		disp.append("\r\n");
    	}
    }    

    static void UYU(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { e.printStackTrace(); }
    }

    /**
     * Shows the message in red, waits for a key so it can be read, then exits the JVM.
     */
    static void ERROR_QUIT(String t, String e) {
    	disp.setBackground(Color.red);
    	disp.setForeground(Color.black);
    	if (dil == 0) {
    		BAS(t);
    	} else {
    		BAS(e);
    	}
    	BAS("\r\n\r\n");
    	waitForKey("Çıkmak için herhangi bir tuşa basınız.", "Press any key to quit.");
    	System.exit(0);
    }
    
    /**
     * Blinks the prompt until a key is pressed: it appends the prompt, waits 500 ms, cuts the same
     * number of characters from the end, then waits 100 ms.
     */
    static void waitForKey(String tr, String en) {
    	String waitMessage;
    	if (dil == 0) waitMessage = tr;
    	else waitMessage = en;
    	int len = waitMessage.length();
    	// Cleared first, so key presses made before the prompt appears do not count.
    	tus = false;
    	while (!tus) {
    		disp.append(waitMessage);
    		UYU(500);
    		disp.replaceRange(null, disp.getText().length() - len, disp.getText().length());
    		UYU(100);
    	}
    }
    
    /**
     * Only shows the error. The flow continues, and callers return false themselves.
     */
    static void showError(String tr, String en) {
    	disp.setBackground(Color.red);
    	disp.setForeground(Color.white);
		BAS("\r\n---------------------------------------------------------------------------\r\n");
		YAZ(tr, en, 1);
		BAS("---------------------------------------------------------------------------\r\n");
    }
    
    static void BAS(String s) {
    	disp.append(s);
    }
}
