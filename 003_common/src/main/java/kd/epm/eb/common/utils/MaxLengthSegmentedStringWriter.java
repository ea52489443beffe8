/*
 * A Writer that gathers text in a Jackson TextBuffer and ignores further writes once the buffer is
 * longer than a set maximum. JSONUtils.toString(Object, int) passes it to ObjectMapper.writeValue
 * and reads the capped text back with getAndClear.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.core.util.BufferRecycler;
import com.fasterxml.jackson.core.util.TextBuffer;

import java.io.Writer;

public class MaxLengthSegmentedStringWriter extends Writer {

    private final TextBuffer _buffer;

    /**
     * The constructor always overwrites this initial value.
     */
    private int _maxLenth = 20000;

    public MaxLengthSegmentedStringWriter(BufferRecycler br, int maxLength) {
        // The buffer borrows arrays from the given recycler; getAndClear hands them back.
        _buffer = new TextBuffer(br);
        this._maxLenth = maxLength;
    }

    /*
     * 方法
     * ################ Writer implementation
     * #################
     * #################
     */

    @Override
    public Writer append(char c) {
        if (checkLength()) {
            return this;
        }
        // Delegates to write(int), which repeats the length check.
        write(c);
        return this;
    }

    @Override
    public Writer append(CharSequence csq) {
        if (checkLength()) {
            return this;
        }
        String str = csq.toString();
        try {
            // Append failures are printed and swallowed, leaving the text written so far in the
            // buffer.
            _buffer.append(str, 0, str.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public Writer append(CharSequence csq, int start, int end) {
        if (checkLength()) {
            return this;
        }
        String str = csq.subSequence(start, end).toString();
        try {
            _buffer.append(str, 0, str.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public void close() {
    } // NOP

    @Override
    public void flush() {
    } // NOP

    @Override
    public void write(char[] cbuf) {
        if (checkLength()) {
            return;
        }
        try {
            _buffer.append(cbuf, 0, cbuf.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        if (checkLength()) {
            return;
        }
        try {
            _buffer.append(cbuf, off, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(int c) {
        if (checkLength()) {
            return;
        }
        try {
            _buffer.append((char) c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(String str) {
        if (checkLength()) {
            return;
        }
        try {
            _buffer.append(str, 0, str.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(String str, int off, int len) {
        if (checkLength()) {
            return;
        }
        try {
            _buffer.append(str, off, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ################ Internal methods
     * #################
     * ################ /
     */

    private boolean checkLength() {
        // The limit is checked only before each write, so one write can take the buffer past it.
        // Example: with a limit of 10 and 8 chars held, a 5-char write is accepted, giving 13, and
        // every later write is dropped.
        return _buffer.size() > _maxLenth;
    }

    public String getAndClear() {

        String result = null;
        try {
            // The text is read before the buffers are released; on failure the exception is
            // printed and null is returned.
            result = _buffer.contentsAsString();
            _buffer.releaseBuffers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
