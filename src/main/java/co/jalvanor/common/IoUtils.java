/*
 * Stream helpers: closing that accepts null and swallows IOException, a buffered copy loop that
 * reports the byte count, and a byte-by-byte stream comparison, plus the platform's file and line
 * separators. None of the methods close the streams they read or write, so callers keep ownership
 * of them.
 */
package co.jalvanor.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class IoUtils
{
    public static final char	FILE_SEPARATOR	= File.separatorChar;

    /**
     * Set once in the static block by letting PrintWriter.println write into a StringWriter, so it
     * holds whatever line separator the runtime uses.
     */
    public static final String	LINE_SEPARATOR;

    static {
        StringWriter sw = new StringWriter(4);
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        LINE_SEPARATOR = sw.toString();
    }

    public static void closeQuietly(InputStream input)
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {}
        }
    }

    public static void closeQuietly(OutputStream output)
    {
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (IOException e)
            {}
        }
    }

    /**
     * Reads into a 4096-byte buffer until read returns -1 and writes exactly n bytes each pass, so
     * a short final read is not padded; the total is summed in a long so it cannot wrap during the
     * copy.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException
    {
        long count = 0L;
        byte[] buffer = new byte[4096];
        while (true)
        {
            int n = input.read(buffer);
            if (-1 == n)
            {
                break;
            }
            output.write(buffer, 0, n);

            count += n;
        }
        // Counts beyond Integer.MAX_VALUE are reported as -1
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static boolean contentEquals(InputStream input1, InputStream input2) throws IOException
    {
        // Unbuffered inputs are wrapped so the single-byte reads below stay cheap.
        if (!(input1 instanceof BufferedInputStream))
        {
            input1 = new BufferedInputStream(input1);
        }
        if (!(input2 instanceof BufferedInputStream))
        {
            input2 = new BufferedInputStream(input2);
        }
        int ch = input1.read();
        boolean result = true;
        while (-1 != ch)
        {
            int ch2 = input2.read();
            if (ch != ch2)
            {
                return false;
            }
            ch = input1.read();
        }
        // Input1 has ended, so input2 must end too: "ab" against "abc" gets here with every byte
        // equal and then fails on the leftover 'c'.
        if (input2.read() != -1)
        {
            result = false;
        }
        return result;
    }

}
