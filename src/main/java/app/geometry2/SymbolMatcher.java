/*
 * Places each symbol of a drawing on the nearest drawn point. matchSymbols first reduces each
 * symbol's "symbolloc" box to one centre point with computeMidpoints. snapToNearest then replaces
 * that centre with the closest point among all polylines in "lines", compared by squared distance.
 * Errors are logged, not thrown, so callers may get null or a partly processed array.
 */
package app.geometry2;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymbolMatcher {
    /**
     * 寻找附合点
     * 说明：为每个符号在所有线的点中选出距离最近的点，作为该符号的位置。
     *
     * @return symbols
     */
    public final JSONArray snapToNearest(JSONArray symbols, JSONArray pointsjson) {
        // Updates the symbol objects in place and returns the same array. If an exception stops
        // the loop, the symbols already handled keep their new locations and the rest keep their
        // old ones.
        try {
            for (int i = 0; i < symbols.length(); i++) {
                JSONObject jsonObject = symbols.getJSONObject(i);
                JSONArray symbolloc = jsonObject.getJSONArray("symbolloc");
                // Expects a flat [x, y] location, the form computeMidpoints produces, not a list
                // of points.
                int xsym = symbolloc.getInt(0);
                int ysym = symbolloc.getInt(1);
                // Null means no point has been seen yet, so the first point becomes the initial
                // best. With no points at all, both stay null and the nulls are written as the new
                // location.
                Integer min_x = null, min_y = null;
                for (int j = 0; j < pointsjson.length(); j++) {
                    JSONArray points = pointsjson.getJSONArray(j);
                    for (int k = 0; k < points.length(); k++) {
                        JSONArray point = points.getJSONArray(k);
                        // 利用勾股定理算散点到顶点的距离的平方
                        if (min_x == null) {
                            min_x = point.getInt(0);
                            min_y = point.getInt(1);
                        } else {
                            int x = point.getInt(0);
                            int y = point.getInt(1);
                            // Squared distances keep the same order as true distances, so no
                            // square root is needed. For a symbol at (10,10), a best point (13,14)
                            // gives 9+16=25, and (11,12) gives 1+4=5, so (11,12) wins. Only a
                            // strictly smaller distance replaces the best, so on a tie the earlier
                            // point stays.
                            int dis_min = (xsym - min_x) * (xsym - min_x) + (ysym - min_y) * (ysym - min_y);
                            int dis_point = (xsym - x) * (xsym - x) + (ysym - y) * (ysym - y);
                            if (dis_min > dis_point) {
                                min_x = x;
                                min_y = y;
                            }
                        }
                    }
                }
                JSONArray symbolloc_output = new JSONArray();
                symbolloc_output.put(min_x);
                symbolloc_output.put(min_y);

                jsonObject.put("symbolloc", symbolloc_output);
            }
        } catch (Exception e) {
            Log.e("LumaStudy", "exception", e);
        }
        return symbols;
    }

    /**
     * Builds new symbol objects holding only a centre point and the symbol name. An exception
     * returns just the symbols finished before it.
     */
    public final JSONArray computeMidpoints(JSONArray symbols) {
        JSONArray symbols_output = new JSONArray();
        try {
            for (int i = 0; i < symbols.length(); i++) {
                JSONObject jsonObject = symbols.getJSONObject(i);
                JSONArray symbolloc = jsonObject.getJSONArray("symbolloc");
                // 取对角线两端点（第0点和第2点）的平均值作为符号的中心坐标
                JSONArray symbolloc_output = new JSONArray();
                // Needs at least three points. Points 0 and 2 give ([100,200] + [111,240]) / 2 =
                // (105,220), because integer division truncates 105.5.
                JSONArray point0 = symbolloc.getJSONArray(0);
                JSONArray point2 = symbolloc.getJSONArray(2);
                int x = (point0.getInt(0) + point2.getInt(0)) / 2;
                int y = (point0.getInt(1) + point2.getInt(1)) / 2;
                symbolloc_output.put(x);
                symbolloc_output.put(y);

                JSONObject json_output = new JSONObject();
                json_output.put("symbolloc", symbolloc_output);
                json_output.put("symbol", jsonObject.getString("symbol"));
                symbols_output.put(json_output);
            }
        } catch (JSONException e) {
            Log.e("LumaStudy", "exception", e);
        }
        return symbols_output;
    }

    /**
     * 为所有符号找到线上最近的点
     *
     * @return 符号及其位置，失败时返回null
     */
    public JSONArray matchSymbols(JSONObject imagejson) {
        JSONArray pointsjson = null;
        JSONArray symbols_with_points = null;
        try {
            pointsjson = imagejson.getJSONArray("lines");
            // Midpoints must be computed first, because snapToNearest reads a flat [x, y]
            // location.
            JSONArray midpoints = computeMidpoints(imagejson.getJSONArray("symbols"));
            symbols_with_points = snapToNearest(midpoints, pointsjson);
        } catch (Exception e) {
            Log.e("LumaStudy", "exception", e);
        }

        // Stays null if "lines" or "symbols" is missing, because the exception skips the
        // assignment.
        return symbols_with_points;
    }
}
