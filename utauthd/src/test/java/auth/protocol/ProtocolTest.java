/*
 * Checks the wire format shared by AuthWriter and Protocol.parse. A written line ends with its
 * only newline and parses back to the same command and table, even with spaces, '=', '%' and
 * newlines inside values. A null table writes just the command. Malformed lines and bad % escapes
 * parse to null, an empty line has no _command, and a failing stream makes write return false.
 */
package auth.protocol;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void writtenLineParsesBack() throws Exception {
        Hashtable params = new Hashtable();
        params.put("a", "two words");
        params.put("b", "x=y");
        params.put("c", "100%");
        params.put("d", "line1\nline2");
        params.put("e", "plain");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new AuthWriter(out).write("infoReq", params));

        String text = out.toString("8859_1");
        assertTrue(text.endsWith("\n"));
        // The newline inside value d must come out escaped, so the only newline left is the final
        // one.
        assertEquals(text.length() - 1, text.indexOf('\n'));

        Hashtable parsed = Protocol.parse(text.substring(0, text.length() - 1));
        assertNotNull(parsed);
        assertEquals("infoReq", parsed.remove("_command"));
        assertEquals(params, parsed);
    }

    @Test
    public void writeWithoutParams() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new AuthWriter(out).write("infoReq", null));
        assertEquals("infoReq\n", out.toString());
    }

    @Test
    public void badLinesGiveNull() {
        // A word after the command that has no '=' makes the whole line parse to null.
        assertNull(Protocol.parse("infoReq hw"));
        assertNull(Protocol.parse("infoReq a=%4"));
        assertNull(Protocol.parse("infoReq a=%zz"));
    }

    @Test
    public void emptyLineHasNoCommand() {
        Hashtable t = Protocol.parse("");
        assertNotNull(t);
        assertFalse(t.containsKey("_command"));
    }

    @Test
    public void writeReportsStreamFailure() {
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("broken");
            }
        };
        assertFalse(new AuthWriter(broken).write("infoReq", null));
    }
}
