/*
 * Turns the game data in src/main/data into the binary resources the MIDlet reads:
 * t.txt into /t (SimsApp.loadData) and s.txt into /s (RenderCanvas.loadStrings).
 *
 * Usage: java src/build/DataGen.java <data folder> <output folder>
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataGen {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        writeTables(read(new File(args[0], "t.txt")), new File(out, "t"));
        writeStrings(read(new File(args[0], "s.txt")), new File(out, "s"));
    }

    /**
     * Reads every line as UTF-8 with its terminator removed; blank lines are kept and counted.
     */
    static Vector read(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Vector lines = new Vector();
        String line;
        while ((line = reader.readLine()) != null)
            lines.addElement(line);
        reader.close();
        return lines;
    }

    // "id text" a line, ids counting up from 0; written as a count, then writeUTF each
    static void writeStrings(Vector lines, File file) throws IOException {
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
        // The count covers every line, so each line must be an entry: an id not equal to its
        // zero-based line index throws, e.g. the third line must start with 2.
        stream.writeShort(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            if (Integer.parseInt(line.substring(0, space)) != i)
                throw new IOException("s.txt: line " + (i + 1) + " is not string " + i);
            // writeUTF writes a two-byte length, then modified UTF-8, the form
            // DataInputStream.readUTF reads back.
            stream.writeUTF(line.substring(space + 1));
        }
        stream.close();
    }

    // A table is a Vector of rows (short[]); a cube is a Vector of such matrices
    static void writeTables(Vector lines, File file) throws IOException {
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
        String kind = null;
        Vector table = null;
        Vector matrix = null;
        // One pass past the end feeds a synthetic "=" line, which flushes the last table just as a
        // new header flushes the one before it.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? (String) lines.elementAt(i) : "=";
            // Everything from '#' on is a comment, so hex numbers must be written with 0x.
            if (line.indexOf('#') >= 0)
                line = line.substring(0, line.indexOf('#'));
            line = line.trim();
            if (line.length() == 0)
                continue;
            if (line.startsWith("=")) {
                if (kind != null)
                    writeTable(stream, kind, table);
                // After "=" the first word is skipped and the second names the kind; a header with
                // fewer words sets kind to null, and rows under it are read but never written.
                StringTokenizer words = new StringTokenizer(line.substring(1));
                if (words.hasMoreTokens())
                    words.nextToken();
                kind = words.hasMoreTokens() ? words.nextToken() : null;
                table = new Vector();
                matrix = table;
            } else if (line.startsWith("-") && "cube".equals(kind) && !Character.isDigit(line.charAt(1))) {
                matrix = new Vector();
                table.addElement(matrix);
            } else {
                StringTokenizer numbers = new StringTokenizer(line);
                short[] row = new short[numbers.countTokens()];
                for (int j = 0; j < row.length; j++)
                    row[j] = Integer.decode(numbers.nextToken()).shortValue();
                matrix.addElement(row);
            }
        }
        stream.close();
    }

    static void writeTable(DataOutputStream stream, String kind, Vector table) throws IOException {
        // A cube is a short matrix count, then each matrix in the default short form.
        if (kind.equals("cube")) {
            stream.writeShort(table.size());
            for (int i = 0; i < table.size(); i++)
                writeTable(stream, "matrix", (Vector) table.elementAt(i));
        } else if (kind.equals("array")) {
            // An array flattens every row into one list: rows "1 2" and "3" become count 3, then
            // 1, 2, 3.
            int count = 0;
            for (int i = 0; i < table.size(); i++)
                count += ((short[]) table.elementAt(i)).length;
            stream.writeShort(count);
            for (int i = 0; i < table.size(); i++) {
                short[] row = (short[]) table.elementAt(i);
                for (int j = 0; j < row.length; j++)
                    stream.writeShort(row[j]);
            }
        } else {
            // The bytes kind writes one-byte counts and values, keeping the low 8 bits, so 300
            // becomes 44; any other kind uses shorts, e.g. rows "1 2" and "3" give 2, then 2, 1,
            // 2, then 1, 3.
            boolean bytes = kind.equals("bytes");
            if (bytes)
                stream.writeByte(table.size());
            else
                stream.writeShort(table.size());
            for (int i = 0; i < table.size(); i++)
                writeRow(stream, (short[]) table.elementAt(i), bytes);
        }
    }

    static void writeRow(DataOutputStream stream, short[] row, boolean bytes) throws IOException {
        if (bytes)
            stream.writeByte(row.length);
        else
            stream.writeShort(row.length);
        for (int i = 0; i < row.length; i++)
            if (bytes)
                stream.writeByte(row[i]);
            else
                stream.writeShort(row[i]);
    }
}
