/*
 * Parses delimited text into a JSONObject of row objects. readRows reads the whole Reader into
 * memory and splits it with a quote-aware state machine. readCSVFileIntoDictionary takes the first
 * non-blank row as the headers and maps each later row's cells to those names. A later row with
 * the same id replaces an earlier one.
 */
package com.game.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Reads a CSV table into {id: {header: cell}}: the first row holds the headers, rows are keyed by
 * the "ID" column (the first column if there is none); cells are trimmed, blank lines skipped.
 */
public class CSVReader {

    public static JSONObject readCSVFileIntoDictionary(Reader reader, char separator) throws IOException, JSONException {
        JSONObject result = new JSONObject();
        ArrayList<String> headers = null;
        int idColumn = 0;
        for (ArrayList<String> row : readRows(reader, separator)) {
            boolean blank = true;
            for (String cell : row) {
                if (cell.length() > 0) blank = false;
            }
            if (blank) continue;

            if (headers == null) {
                headers = row;
                // indexOf returns -1 when there is no "ID" header, and the max turns that into
                // column 0.
                idColumn = Math.max(0, headers.indexOf("ID"));
                continue;
            }
            JSONObject obj = new JSONObject();
            // Stops at the shorter of the header row and the data row, so extra cells are dropped
            // and missing ones leave their keys absent.
            for (int i = 0; i < headers.size() && i < row.size(); i++) {
                obj.put(headers.get(i), row.get(i));
            }
            // A row too short to reach the id column is stored under the empty key.
            result.put(idColumn < row.size() ? row.get(idColumn) : "", obj);
        }
        return result;
    }

    // splits the text into rows of trimmed cells; quoted cells may hold separators, line breaks and ""
    private static ArrayList<ArrayList<String>> readRows(Reader reader, char separator) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) != -1; ) {
            text.append(buf, 0, n);
        }
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        ArrayList<String> row = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // Skips a leading byte-order mark so the first header does not start with it.
        int i = (text.length() > 0 && text.charAt(0) == '\uFEFF') ? 1 : 0;
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') {
                    cell.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == separator || c == '\n') {
                row.add(cell.toString().trim());
                cell.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<String>();
                }
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        // The last cell and row are always added; text that ends with a newline therefore yields a
        // final blank row, which the caller skips.
        row.add(cell.toString().trim());
        rows.add(row);
        return rows;
    }
}
