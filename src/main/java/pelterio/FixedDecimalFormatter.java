/*
 * Formats chart values with grouping separators and a number of fraction digits fixed at
 * construction; every formatValue call reuses the DecimalFormat built there.
 */
package pelterio;

import java.text.DecimalFormat;

public class FixedDecimalFormatter extends ValueFormatter
{
    protected DecimalFormat format;
    protected int digits;

    public FixedDecimalFormatter(int digits)
    {
        this.digits = digits;
        // The first loop pass adds the decimal point, so digits 3 gives ".000" and 0.5 prints as
        // 0.500.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digits; i++) {
            if ( i == 0 )
                buf.append(".");
            buf.append("0");
        }
        format = new DecimalFormat( "###,###,###,##0"+buf.toString() );
    }

    @Override
    public String formatValue(float value)
    {
        return format.format(value);
    }

    public int getDigits() {
        return digits;
    }
}
