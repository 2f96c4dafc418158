/*
 * Supplies Caldroid month-grid cells at a fixed 30dp square instead of the size the layouts give.
 * A new cell is inflated from the square or normal layout and sized once. After that, every cell,
 * new or recycled, goes through the base class's customizeTextView for its per-date styling.
 */
package uk.co.syrodex.myschoolapp.app.calendar.caldroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.myschoolapp.gamta.app.R;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

import java.util.Map;

import uk.co.syrodex.myschoolapp.app.util.DimensionUtils;

public class CustomCaldroidGridAdapter extends CaldroidGridAdapter {

    private int cellSizePx;

    public CustomCaldroidGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
        // Converted to pixels once per adapter for this context.
        cellSizePx = DimensionUtils.convertDpToPx(30, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CellView cellView = (CellView) convertView;

        // Only fresh cells need sizing, because a recycled view already carries the params set
        // here.
        if (convertView == null) {
            int layout;
            if (squareTextViewCell) {
                layout = R.layout.square_date_cell;
            } else {
                layout = R.layout.normal_date_cell;
            }
            cellView = (CellView) localInflater.inflate(layout, parent, false);
            // here we set custom width and height programmatically
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) cellView.getLayoutParams();
            layoutParams.width = cellSizePx;
            layoutParams.height = cellSizePx;
            cellView.setLayoutParams(layoutParams);
        }

        // do what ever other customisation that super method does
        customizeTextView(position, cellView);
        return cellView;
    }
}
