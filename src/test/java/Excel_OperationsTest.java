/*
 * Tests Excel_Operations against a real pion_serino.xlsx that kayıt writes into the working
 * directory, so each check first overwrites the register the class reads. The cases are: the
 * largest serial or 0; a service number that must match a recorded serial; appending a service row
 * that uses up F1; and a file that isn't xlsx, which turns every method into its error value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class Excel_OperationsTest {
    Excel_Operations excelOps = new Excel_Operations();

    /**
     * A null servis leaves F1 absent, while 0 writes a numeric 0, and both must read as no service
     * number. Serials go to column A from row 1 on. Strings are stored as text cells to exercise
     * sayı's text path.
     */
    static void kayıt(Integer servis, Object... seriler) throws IOException {		// pion_serino.xlsx: başlıklar, F1, kayıtlar
    	XSSFWorkbook kitap = new XSSFWorkbook();
    	Sheet sayfa = kitap.createSheet();
    	Row başlık = sayfa.createRow(0);
    	başlık.createCell(0).setCellValue("Seri No");
    	if (servis != null)		başlık.createCell(5).setCellValue(servis);
    	for (int f = 0; f < seriler.length; f++) {
    		Cell c = sayfa.createRow(f + 1).createCell(0);
    		if (seriler[f] instanceof String)	c.setCellValue((String)seriler[f]);
    		else								c.setCellValue((Integer)seriler[f]);
    	}
    	FileOutputStream çıkış = new FileOutputStream("pion_serino.xlsx");
    	kitap.write(çıkış);
    	çıkış.close();
    }

    @Test
    public void lastSerialNumberIsTheLargestOrZero() throws IOException {
    	kayıt(null);
    	assertEquals(0, excelOps.Get_Last_Serial_Number());
    	// 12 is in the middle row, so the result has to be the maximum and not the last row.
    	kayıt(null, 7, 12, 9);
    	assertEquals(12, excelOps.Get_Last_Serial_Number());
    }

    @Test
    public void serviceNumberMustHaveBeenIssued() throws IOException {
    	kayıt(null, 7);
    	assertEquals(0, excelOps.Check_Servis_No());
    	// An explicit 0 in F1 must behave like an absent cell.
    	kayıt(0, 7);
    	assertEquals(0, excelOps.Check_Servis_No());
    	kayıt(7, 7, 9);
    	assertEquals(7, excelOps.Check_Servis_No());
    	// 8 is not among the serials 7 and 9, so the number was never issued.
    	kayıt(8, 7, 9);
    	assertEquals(-1, excelOps.Check_Servis_No());
    }

    @Test
    public void serviceRecordIsAppendedAndTheServiceNumberIsGivenOnce() throws IOException {
    	kayıt(7, 7, 9);
    	// Two data rows occupy rows 1 and 2, so the new record must land in row 3, which is read
    	// back below. 205 must appear as "2.05".
    	assertTrue(excelOps.Write_New_Record(7, false, true, 205));
    	// After a service record F1 is blank, so the same number can't be used again.
    	assertEquals(0, excelOps.Check_Servis_No());
    	Row satır = new XSSFWorkbook(new FileInputStream("pion_serino.xlsx")).getSheetAt(0).getRow(3);
    	assertEquals(7, (int)satır.getCell(0).getNumericCellValue());
    	assertEquals("2.05", satır.getCell(1).getStringCellValue());
    	assertTrue(satır.getCell(2).getStringCellValue().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    	assertEquals("Servis", satır.getCell(3).getStringCellValue());
    }

    @Test
    public void unreadableRegisterIsAnError() throws IOException {
    	// Plain text bytes aren't an xlsx package, so all three methods must end in their catch
    	// blocks.
    	Files.write(Paths.get("pion_serino.xlsx"), "Seri No;Versiyon".getBytes());
    	assertEquals(-1, excelOps.Check_Servis_No());
    	assertEquals(-1, excelOps.Get_Last_Serial_Number());
    	assertFalse(excelOps.Write_New_Record(10, true, true, 205));
    }
}
