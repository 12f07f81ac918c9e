/*
 * Formats chart values with grouping separators and a number of fraction digits that setDigits can
 * change later; each change rebuilds the DecimalFormat that formatValue uses.
 */
package pelterio;

import java.text.DecimalFormat;

/**
 *
 * The number of decimal digits can be changed after creation
 *
 */
public class AdjustableDecimalFormatter extends ValueFormatter
{
    protected DecimalFormat format;
    protected int digits;

    public AdjustableDecimalFormatter(int digits)
    {
        setDigits(digits);
    }

    @Override
    public String formatValue(float value)
    {
        return format.format(value);
    }

    /**
     * With digits 2 the pattern becomes "###,###,###,##0.00", so 1234.5 prints as 1,234.50; zero
     * or negative digits give no fraction part.
     */
    public void setDigits(int digits) {
        this.digits = digits;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digits; i++) {
            if ( i == 0 )
                buf.append(".");
            buf.append("0");
        }
        format = new DecimalFormat( "###,###,###,##0"+buf.toString() );
    }
}
