/*
 * Static helpers for the HTTP exchange with the game server, plus a small reader for replies made
 * of '&'-separated key=value pairs. openPostConnection builds a POST connection, openRequestStream
 * writes the entity-encoded query in one of three ways chosen by GameMidlet.connectionType, and
 * readResponse reads the reply to end of stream and runs it through decodeHtml. An instance wraps
 * one reply: parseLeadingInt reads the number before the first '&', and getParam and getIntParam
 * look up the value after "&key=". The encode and decode helpers turn text into a form that
 * survives the query syntax and byte-wide transfer.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import cardgame.GameMidlet;

public final class ResponseParser
{
    /**
     * Example: split("a,b,", ',') gives "a", "b", since the loop stops when p1 reaches the length,
     * so a trailing separator adds no piece; "a,,b" gives "a", "", "b", and ",a" gives "", "a".
     */
    public static final Vector split(String s, char c)
    {
        Vector v = new Vector();
        if (s == null || s.equals("")) return v;
        if (s.equals("" + c)) return v;
        int p = s.indexOf(c);
        if (p == -1) {
            v.addElement(s);
            return v;
        }
        int len = s.length();
        int p1 = 0;
        while(p1 < len)
        {
            v.addElement(s.substring(p1, p));
            p1 = p + 1;
            p = s.indexOf(c, p1);
            if (p == -1) p = len;
        }
        return v;
    }
    // Takes the text inside <p>...</p> if present and decodes &#NNN;, &amp;, &lt; and &gt;;
    // an '&' that starts none of these is kept as it is
    public static final String decodeHtml(String sh)
    {
        if (sh == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer(50);
        int pos = sh.indexOf("<p>");
        int e = sh.indexOf("</p>");
        // The tags are stripped only when both are present and in order; otherwise the whole
        // string is decoded.
        if(pos > -1 && e > pos)
        	sh = sh.substring(pos + 3, e);
         int pos1 = 0;
        int len = sh.length();
        while (pos1 < sh.length())
        {
            if (sh.startsWith("&#", pos1))
            {
                int p2 = sh.indexOf(";", pos1);
                // With no ';' at all, or "&#;", the substring or parseInt throws, so the '&' is
                // kept literally and the scan moves on by one character; "&#20013;" appends char
                // 20013.
                if (p2 < pos1 + 2) p2 = len + 1;
                try
                {
                    String tmpstr = sh.substring(pos1 + 2, p2);
                    buf.append((char) Integer.parseInt(tmpstr));
                }catch(Exception e1){buf.append('&'); pos1++; continue;}
                if (p2 < 1) pos1 = len;
                else pos1 = p2 + 1;
            }
            else if (sh.startsWith("&", pos1))
            {
                int p2 = sh.indexOf(";", pos1);
                // With no ';' the name runs to the end of the text, so a trailing "&amp" still
                // decodes to '&' and ends the loop.
                if (p2 < pos1 + 2) p2 = len;
                try
                {
                    String v = sh.substring(pos1 + 1, p2);
                    if (v.equals("amp")) buf.append('&');
                    else if (v.equals("lt")) buf.append('<');
                    else if (v.equals("gt")) buf.append('>');
                    else { buf.append('&'); pos1++; continue; }
                } catch (Exception e1) {
                    return sh;
                }
                if (p2 < 1) pos1 = len;
                else pos1 = p2 + 1;
            }
            else
            {
                buf.append(sh.charAt(pos1));
                pos1++;
            }
        }
        return buf.toString();
    }
    private String text = "";
    public ResponseParser(String s)
    {
        text = s;
    }
    public ResponseParser()
    {
    }
    public final int parseLeadingInt()
    {
        int pos = text.indexOf("&");
        try
        {
            if(pos == -1)
                return Integer.parseInt(text);
            return Integer.parseInt(text.substring(0, pos));
        }catch(Exception e){}
        return -1;
    }
    /**
     * Example: for "1&uid=77&v=3", getParam("uid") finds p = 1, takes from index 6 up to the '&'
     * at 8 and returns "77"; a key at the very start has no leading '&' and yields "".
     */
    public final String getParam(String key)
    {
        try
        {
            int p = text.indexOf("&" + key + "=");
            if(p == -1) return "";
            int p1 = text.indexOf("=", p) + 1;
            int p2 = text.indexOf("&", p + 1);
            if(p2 == -1) p2 = text.length();
            return new String(this.text.substring(p1, p2));
        }catch(Exception e){}
        return "";
    }
    public final int getIntParam(String key)
    {
        // A missing or non-numeric value gives 0.
        return parseIntOrZero(getParam(key));
    }
    public final String getText()
    {
        return text;
    }
    public static final HttpConnection openPostConnection(String file, String domain) throws IOException
    {
        {
    	    // With useWap the request goes to a fixed proxy address and the real host and port
    	    // travel in X-Online-Host.
    	    String url = (GameMidlet.useWap? "http://10.0.0.172:80" : "http://" + domain) + file;


            // The third argument asks the platform to report timeouts as exceptions.
            HttpConnection conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-Online-Host", domain);
            conn.setRequestProperty("Connection", "close");
            if (GameMidlet.useWap)
            	conn.setRequestProperty("accept", "text/vnd.wap.wml");
            else
            	conn.setRequestProperty("accept", "text/plain");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            return conn;
        }
    }
    public final static HttpConnection openDefaultConnection() throws IOException
    {
        return openPostConnection(GameFactory.servletPath, GameFactory.defaultHost + GameFactory.portPart);
    }
    public final static int parseIntOrZero(String s){return parseIntOr(s, 0);}
    public final static int parseIntOr(String s, int or)
    {
        try
        {
            return Integer.parseInt(s);
        }catch(Exception e){}
        return or;
    }
    public static final String readResponse(DataInputStream in, long startTime) throws IOException
    {
        int ch;
        StringBuffer sb = new StringBuffer(500);
        // Each byte becomes one char, so non-Latin text only survives when the server sends it as
        // &#NNN; entities, which decodeHtml restores.
        while((ch = in.read()) != -1)
        {
            sb.append((char)ch);
        }
        ScreenController.debugLog("readstr.len=" + 0 + ",str=" + sb.toString());
        return decodeHtml(sb.toString());
    }
    public static final byte[] toEncodedBytes(String str)
    {
        // After encodeEntities every char is at most 255, and getBytes then uses the platform
        // default encoding; fromEncodedBytes decodes with the same default.
        return encodeEntities(str).getBytes();
    }
    public static final String fromEncodedBytes(byte[] arr)
    {
        return decodeHtml(new String(arr, 0, arr.length));
    }
    // Writes '%', '&', '=', '|' and '+' as %XX, so that a typed name or password stays one value
    public static final String encodeParam(String s)
    {
        StringBuffer sb = new StringBuffer(20);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Example: '&' becomes "%26" and '+' becomes "%2b", in lowercase hex; every listed
            // char is above 0x0F, so there are always two digits.
            if ("%&=|+".indexOf(c) >= 0) sb.append('%').append(Integer.toHexString(c));
            else sb.append(c);
        }
        return sb.toString();
    }
    // Replaces characters above 0xFF with &#NNN; entities
    public static final String encodeEntities(String s)
    {
        if (s == null) return "";

        StringBuffer sb = new StringBuffer(50);
        char c;
        for (int i = 0; i < s.length(); i++)
        {
            if ((c = s.charAt(i)) > 255)
            {
                sb.append("&#");
                // Example: char 20013 is written as "&#20013;", the form decodeHtml turns back
                // into one char.
                sb.append(String.valueOf((int) c));
                sb.append(";");
            }
            else sb.append(c);
        }
        return sb.toString();
    }
    // Mode 1 sends the data in a header, mode 2 streams it, otherwise it is written as one block
    public static final OutputStream openRequestStream(HttpConnection conn, String s) throws IOException
    {
        try
        {
            OutputStream out = null;
            String str = encodeEntities(s);
            if (GameMidlet.connectionType == 1)
            {
                // Here the data rides in a header with no body and the method returns null, which
                // closeStreams in ConnectingScreen then skips.
                conn.setRequestProperty("autodata", str);
            }
            else if (GameMidlet.connectionType == 2)
            {
                int len = str.length();
                // The char count matches the byte count because encodeEntities left every char at
                // 255 or below, and write keeps only the low 8 bits.
                conn.setRequestProperty("Content-Length", String.valueOf(len));
                out = conn.openOutputStream();
                for(int i = 0; i < len; i++) out.write(str.charAt(i));
            }else
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                for (int i = 0; i < str.length(); i++) dos.write(str.charAt(i));
                byte[] arr = bos.toByteArray();

                // The whole body is buffered first, so Content-Length is the exact byte count and
                // the body goes out in one write.
                conn.setRequestProperty("Content-Length", String.valueOf(arr.length));
                out = conn.openDataOutputStream();
                out.write(arr, 0, arr.length);
            }
            return out;
        }catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException("2" + e + e.getMessage());
        }
    }
}
