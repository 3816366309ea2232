package de.talnoren.util.comparator;

import java.util.Comparator;

/**
 * Orders strings as people read them: runs of digits compare by their number, so "ROI2" comes
 * before "ROI10"; other text compares ignoring case.
 */
public class NaturalStringComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int endA = chunkEnd(a, i), endB = chunkEnd(b, j);
            String chunkA = a.substring(i, endA), chunkB = b.substring(j, endB);
            int result;
            if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
                // Leading zeros do not count; then the longer number is the larger one.
                chunkA = chunkA.replaceFirst("^0+(?=.)", "");
                chunkB = chunkB.replaceFirst("^0+(?=.)", "");
                result = chunkA.length() != chunkB.length() ? chunkA.length() - chunkB.length() : chunkA.compareTo(chunkB);
            } else {
                result = chunkA.compareToIgnoreCase(chunkB);
            }
            if (result != 0) {
                return result;
            }
            i = endA;
            j = endB;
        }
        int result = (a.length() - i) - (b.length() - j);
        return result != 0 ? result : a.compareTo(b);
    }

    /**
     * The end of the run of digits or of other characters that starts at the given index.
     */
    private static int chunkEnd(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }
}
