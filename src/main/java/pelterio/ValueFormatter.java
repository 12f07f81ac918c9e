package pelterio;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarEntry;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Base class for a custom ValueFormatter.
 */
public abstract class ValueFormatter {
    /**
     * Formats a value into a label.
     *
     * @param value float to be formatted
     * @return formatted string label
     */
    public abstract String formatValue(float value);

    /**
     * Formats an axis value; by default the same as formatValue.
     *
     * @param value float to be formatted
     * @return formatted string label
     */
    public String formatAxisValue(float value, AxisBase axis) {
        return formatValue(value);
    }
    
    /**
     * Every method here ends in formatValue, so a subclass overriding only formatValue labels all
     * chart kinds the same way; override one of these to treat a single kind differently.
     */
    public String formatEntry(Entry entry)
    {
		return formatValue(entry.getY());        	
    }
    
    public String formatRadarEntry(RadarEntry entry)
    {
		return formatValue(entry.getY());        	
    }

    /**
     * The passed value is formatted and the entry is ignored.
     */
    public String formatBarValue(float value, BarEntry barEntry)
    {
    	return formatValue(value);
    }
    
    public String formatBarEntry(BarEntry barEntry)
    {
    	return formatValue(barEntry.getY());
    }
    
    /**
     * The passed value is formatted and the entry is ignored.
     */
    public String formatPieValue(float value, PieEntry pieEntry)
    {
    	return formatValue(value);
    }
    
    public String formatCandleEntry(CandleEntry candleEntry)
    {
        return formatValue( candleEntry.getHigh() );
    }

    public String formatBubbleEntry(BubbleEntry bubbleEntry)
    {
        return formatValue( bubbleEntry.getSize() );
    }

}
