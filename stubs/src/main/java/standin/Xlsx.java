// The stand-in host's export file: a list export written as an xlsx workbook (POI). One header row of "caption#key"
// cells (entry fields keyed within their entry), then per record one row for each row of the entry its columns show
// (one row when it has none); the record's own cells are only on its first row; "key:type" columns stay blank.
// Read back as text lines for the log.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class Xlsx {
    private Xlsx() {
    }

    /** Writes the exported records under the list's columns to a new temp file. */
    public static File write(String entity, List<String> columns, DynamicObject[] records) throws IOException {
        MainEntityType type = Host.get().world().type(entity);
        File file = File.createTempFile("export", ".xlsx");
        file.deleteOnExit();
        String entry = null;
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                String col = path(columns.get(c));
                int dot = col.indexOf('.');
                boolean inEntry = dot > 0 && type.getAllEntities().containsKey(col.substring(0, dot));
                entry = inEntry ? col.substring(0, dot) : entry;
                IDataEntityProperty p = type.findProperty(col);
                String key = inEntry ? col.substring(dot + 1) : col;
                header.createCell(c).setCellValue((p != null && p.getDisplayName() != null ? p.getDisplayName().toString() : key) + "#" + key);
            }
            for (DynamicObject record : records) {
                List<DynamicObject> rows = entry == null || record.getDynamicObjectCollection(entry).isEmpty()
                        ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int c = 0; c < columns.size(); c++) {
                        String col = path(columns.get(c));
                        boolean inEntry = entry != null && col.startsWith(entry + ".");
                        List<Object> v = columns.get(c).contains(":") || (r > 0 && !inEntry) ? List.of()
                                : Filters.values(record, col, entry == null ? null : Collections.singletonMap(entry, rows.get(r)));
                        if (!v.isEmpty() && v.get(0) != null) {
                            row.createCell(c).setCellValue(Values.format(v.get(0)));
                        }
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    /** A column's field path, as the list reads it: "key", "key:type" or "path alias". */
    private static String path(String column) {
        String path = column.split(":")[0];
        return path.contains(" ") ? path.substring(0, path.indexOf(' ')) : path;
    }

    /** The rows of the file's first sheet, cells joined by " | ". */
    public static List<String> read(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        DataFormatter f = new DataFormatter();
        try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : f.formatCellValue(cell));
                }
                lines.add(String.join(" | ", cells));
            }
        }
        return lines;
    }
}
