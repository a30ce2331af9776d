package com.lelibrary.androidlelibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the LE library's binary reader and writers (not served). All numbers are
 * big-endian; a string is one length byte and its UTF-8 bytes.
 */
public class BinaryReader {

    private final ByteArrayInputStream in;

    public BinaryReader(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    public int available() {
        return in.available();
    }

    public int read() {
        return in.read();
    }

    public int read(byte[] buffer) throws IOException {
        return in.read(buffer);
    }

    public int readWord() {
        return (read() << 8) | read();
    }

    public int readInt32BE() {
        return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }

    public long readLong() {
        return ((long) readInt32BE() << 32) | (readInt32BE() & 0xFFFFFFFFL);
    }

    public String readHex(int count) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) {
            hex.append(String.format("%02X", read()));
        }
        return hex.toString();
    }

    public String readByteSizedString() throws IOException {
        byte[] text = new byte[read()];
        in.read(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    public static void writeUInt16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    public static void writeUInt32(ByteArrayOutputStream out, long value) {
        writeUInt16(out, (int) (value >> 16));
        writeUInt16(out, (int) value);
    }

    public static void writeDouble(ByteArrayOutputStream out, double value) {
        long bits = Double.doubleToLongBits(value);
        writeUInt32(out, bits >>> 32);
        writeUInt32(out, bits);
    }

    public static void writeString(ByteArrayOutputStream out, String value) throws IOException {
        byte[] text = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(text.length, 255);
        out.write(length);
        out.write(text, 0, length);
    }
}
