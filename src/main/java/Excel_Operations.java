/*
 * Keeps a serial-number register in pion_serino.xlsx in the working directory, loading the whole
 * workbook again through oku on every call. Check_Servis_No takes header cell F1 and confirms that
 * some data row holds that serial in column A. Get_Last_Serial_Number returns the largest column-A
 * value. Write_New_Record appends a row, blanks F1 after a service record and rewrites the file.
 * The three instance methods print any exception and return -1 or false instead of throwing, and
 * all cell values go through sayı.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// Seri no kayıt dosyası pion_serino.xlsx, ilk sayfa:
// 1. satır başlıklar, F1 verilecek SERVİS seri numarası (boş veya 0: yok)
// 2. satırdan itibaren her cihaz: A Seri No, B Versiyon, C Tarih, D İşlem (Yeni, Servis, Versiyon)
public class Excel_Operations {
    static final String dosyaAdı = "pion_serino.xlsx";

    int Check_Servis_No() {		// 0: servis numarası yok, -1: hatalı numara
    	try {
    		Sheet sayfa = oku().getSheetAt(0);
    		Row başlık = sayfa.getRow(0);
    		// getCell(5) is column F. A sheet without a header row is treated as having no service
    		// number.
    		int servis = (başlık == null) ? 0 : sayı(başlık.getCell(5));
    		if (servis == 0)	return 0;
    		for (Row satır : sayfa) {
    			// Row 0 is skipped so the header's own cells never match. The first data row with
    			// the same number ends the search, e.g. F1=7 with rows 7, 9 gives 7.
    			if (satır.getRowNum() > 0 && sayı(satır.getCell(0)) == servis)	return servis;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Reached both when no row holds the number (F1=8 with rows 7, 9) and after any exception,
    	// so the caller can't tell a read error from an unissued number.
    	return -1;
    }

    int Get_Last_Serial_Number() {		// -1: dosya okunamadı
    	try {
    		Sheet sayfa = oku().getSheetAt(0);
    		// Starting from 0 means a register with only a header, or no rows, yields 0.
    		int son = 0;
    		for (Row satır : sayfa) {
    			// A text cell that isn't a number makes Integer.parseInt throw, which lands in the
    			// catch, so rows 41 and "kırk iki" give -1 rather than 41.
    			if (satır.getRowNum() > 0)	son = Math.max(son, sayı(satır.getCell(0)));
    		}
    		return son;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return -1;
    	}
    }

    boolean Write_New_Record(int seri, boolean yeni, boolean seriVerildi, int versiyon) {
    	try {
    		XSSFWorkbook kitap = oku();
    		Sheet sayfa = kitap.getSheetAt(0);
    		// The max with 1 keeps row 0 for the headers when the sheet has no rows, whether
    		// getLastRowNum reports that as -1 or 0. Rows 1 and 2 in use put the new record at row
    		// 3.
    		Row satır = sayfa.createRow(Math.max(sayfa.getLastRowNum() + 1, 1));
    		satır.createCell(0).setCellValue(seri);
    		// The version is stored as text with two decimals, e.g. 205 gives "2" + "." + "05" =
    		// "2.05" and 1234 gives "12.34".
    		satır.createCell(1).setCellValue(versiyon / 100 + "." + String.format("%02d", versiyon % 100));
    		satır.createCell(2).setCellValue(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    		// yeni takes precedence, so a new device is "Yeni" even when seriVerildi is true.
    		satır.createCell(3).setCellValue(yeni ? "Yeni" : (seriVerildi ? "Servis" : "Versiyon"));
    		if (!yeni && seriVerildi && sayfa.getRow(0) != null) {		// Servis numarası bir kez verilir
    			// Replacing F1 with a fresh blank cell makes sayı read 0 there, so Check_Servis_No
    			// reports no service number from then on.
    			sayfa.getRow(0).createCell(5);
    		}
    		// The file is overwritten whole from the in-memory workbook. This works because oku
    		// has already closed its input stream on the same path.
    		FileOutputStream çıkış = new FileOutputStream(dosyaAdı);
    		try {
    			kitap.write(çıkış);
    		} finally {
    			çıkış.close();
    		}
    		return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }

    /**
     * A workbook with no sheets gets an empty one, so callers can always call getSheetAt(0). A
     * file that isn't xlsx makes the constructor throw before that.
     */
    static XSSFWorkbook oku() throws IOException {		// Dosyayı okur ve kapatır
    	FileInputStream giriş = new FileInputStream(dosyaAdı);
    	try {
    		XSSFWorkbook kitap = new XSSFWorkbook(giriş);
    		if (kitap.getNumberOfSheets() == 0)	kitap.createSheet();		// Boş kitap: boş kayıt
    		return kitap;
    	} finally {
    		giriş.close();
    	}
    }

    /**
     * Numeric cells are truncated by the int cast (12.9 gives 12). Text is trimmed and parsed, and
     * throws NumberFormatException if it isn't an integer. Other cell types go through
     * getNumericCellValue.
     */
    static int sayı(Cell c) {		// Boş hücre 0
    	if (c == null || c.getCellType() == CellType.BLANK)	return 0;
    	if (c.getCellType() == CellType.STRING) {
    		String s = c.getStringCellValue().trim();
    		return s.isEmpty() ? 0 : Integer.parseInt(s);
    	}
    	return (int)c.getNumericCellValue();
    }
}
