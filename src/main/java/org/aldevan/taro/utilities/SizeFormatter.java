/*
 * Accumulates a byte count and renders it as whole megabytes plus leftover whole kilobytes, using
 * 1024-based units.
 */
package org.aldevan.taro.utilities;

public class SizeFormatter
{
    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = 1024 * 1024;
    private static final String KILOBYTES_STRING = " kB ";
    private static final String MEGABYTES_STRING = " MB ";
    private static final String LESS_THAN_KB_STRING = " < 1 kB";

    private long mCurrentSizeInBytes;


    public SizeFormatter(long initialSize)
    {
        mCurrentSizeInBytes = initialSize;
    }

    public void add(long size)
    {
        mCurrentSizeInBytes += size;
    }

    @Override
    public String toString()
    {
        // For example, 1,572,864 bytes gives 1 MB and 512 kB, rendered as "1 MB 512 kB ". Bytes
        // below a kilobyte in a larger total are dropped, and exactly 1,048,576 shows no kB part.
        long megaBytes = mCurrentSizeInBytes / MEGABYTE;
        long kiloBytes = ((mCurrentSizeInBytes % MEGABYTE) / KILOBYTE);

        StringBuilder stringBuilder = new StringBuilder();

        if (megaBytes > 0)
        {
            stringBuilder.append(megaBytes);
            stringBuilder.append(MEGABYTES_STRING);
        }
        if (kiloBytes > 0)
        {
            stringBuilder.append(kiloBytes);
            stringBuilder.append(KILOBYTES_STRING);
        }
        // Only totals under 1024 bytes, including zero, get the "< 1 kB" text.
        if (mCurrentSizeInBytes < KILOBYTE)
        {
            stringBuilder.append(LESS_THAN_KB_STRING);
        }

        return stringBuilder.toString();
    }

}
