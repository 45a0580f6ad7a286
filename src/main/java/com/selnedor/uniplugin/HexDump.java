package com.selnedor.uniplugin;

/**
 * Hex forms of byte arrays for the module's answers and events.
 */
public class HexDump {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int DUMP_LINE_BYTES = 16;

    /**
     * @param hexString pairs of hex digits, whitespace between them ignored
     */
    public static byte[] hexStringToByteArray(String hexString) {
        // A null string throws NullPointerException.
        String hex = hexString.replaceAll("\\s", "");
        // An odd digit count drops the last digit: "ABC" gives the one byte 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hexString);
            }
            // "7f" gives 127 and "ff" gives -1 as a signed byte.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String toHexString(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    /**
     * @return upper-case hex digits, two a byte, with no separators
     */
    public static String toHexString(byte[] array, int offset, int length) {
        // offset + length must lie within the array, or this throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            appendHexByte(sb, array[i]);
        }
        return sb.toString();
    }

    public static String dumpHexString(byte[] array) {
        return dumpHexString(array, 0, array.length);
    }

    /**
     * @return one line a 16 bytes: the offset, the bytes in hex and the bytes as characters, '.'
     *         for those that don't print
     */
    public static String dumpHexString(byte[] array, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < length; line += DUMP_LINE_BYTES) {
            int count = Math.min(DUMP_LINE_BYTES, length - line);
            // The offset column counts from the start of the range, not from index 0 of the array.
            sb.append(String.format("0x%08X ", line));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < DUMP_LINE_BYTES; i++) {
                if (i < count) {
                    byte b = array[offset + line + i];
                    appendHexByte(sb, b);
                    sb.append(' ');
                    // Bytes are signed, so 0x80 and above come out negative and print as '.'.
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    // Padding keeps the text column aligned on a short last line.
                    sb.append("   ");
                }
            }
            sb.append(text).append('\n');
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuilder sb, byte b) {
        // The mask after the shift clears sign extension: -1 gives "FF".
        sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
    }
}
