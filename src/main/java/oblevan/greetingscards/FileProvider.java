/*
 * Wraps the androidx FileProvider query so the returned cursor always has a "_data" column. Rows
 * from the parent cursor are copied as strings into a MatrixCursor whose column list may gain
 * "_data" at the end, and that added column stays null in every row.
 */
package oblevan.greetingscards;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

public class FileProvider extends androidx.core.content.FileProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        String[] columnNames = cursor.getColumnNames();
        String[] columnNamesWithData = columnNamesWithData(columnNames);

        MatrixCursor newCursor = new MatrixCursor(columnNamesWithData, cursor.getCount());
        // Rewinds so copying starts at the first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder rowBuilder = newCursor.newRow();
            for (int i = 0; i < columnNames.length; i++) {
                rowBuilder.add(cursor.getString(i));
            }
        }
        cursor.close();
        return newCursor;
    }

    private String[] columnNamesWithData(String[] columnNames) {
        for (String columnName : columnNames) {
            if ("_data".equals(columnName)) {
                return columnNames;
            }
        }
        // For example, [_display_name, _size] becomes [_display_name, _size, _data].
        columnNames = Arrays.copyOf(columnNames, columnNames.length + 1);
        columnNames[columnNames.length - 1] = "_data";
        return columnNames;
    }
}
