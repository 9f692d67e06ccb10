/*
 * Rewrites the coordinates of a geometry drawing held as JSON, either shifting every point by
 * fixed offsets or moving it relative to an origin and multiplying by a factor. Both methods walk
 * the same two parts: "lines", a list of polylines whose points are number arrays, and "symbols",
 * a list of objects with a "symbol" string and a "symbolloc" list of points. Each method builds a
 * new output object and only reads the input. On any read or type failure, a method logs the
 * exception and returns null, never a partial result.
 */
package app.geometry2;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeometryScaler {
    /**
     * 平移
     * json数据结构：
     * {
     * "lines":[[[1705,531],[1785,615]...],...,],
     * "symbols":[{"symbol":"a","symbolloc":[[1685,705],...]},...,]
     * }
     *
     * @return 平移后的json，失败时返回null
     */
    public JSONObject translate(JSONObject image_json, int xtrans, int ytrans) {
        // Only "lines" and "symbols" are written here, so any other top-level keys of the input
        // are dropped from the result.
        JSONObject image_json_output = new JSONObject();
        try {
            // getJSONArray throws if a key is missing or is not an array. Both keys are read
            // before any work starts, so a drawing lacking either one returns null.
            JSONArray lines = image_json.getJSONArray("lines");
            JSONArray symbols = image_json.getJSONArray("symbols");
            JSONArray lines_output = new JSONArray();

            for (int i = 0; i < lines.length(); i++) {
                JSONArray one_line = lines.getJSONArray(i);
                JSONArray one_line_output = new JSONArray();
                for (int j = 0; j < one_line.length(); j++) {
                    JSONArray jsonArray = one_line.getJSONArray(j);
                    JSONArray jsonArray_output = new JSONArray();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        // A value that cannot be read as an int throws, and the whole method then
                        // returns null.
                        int value = jsonArray.getInt(k);
                        int value_output;
                        // Even indexes are x and odd indexes are y. With xtrans 10 and ytrans -5,
                        // the point [1705,531] becomes [1715,526]. A longer array keeps
                        // alternating x and y.
                        if (k % 2 == 0) value_output = value + xtrans;
                        else value_output = value + ytrans;
                        jsonArray_output.put(k, value_output);
                    }
                    one_line_output.put(jsonArray_output);
                }
                lines_output.put(one_line_output);
            }
            image_json_output.put("lines", lines_output);

            JSONArray symbols_output = new JSONArray();
            for (int i = 0; i < symbols.length(); i++) {
                JSONObject json_output = new JSONObject();
                JSONObject jsonObject = symbols.getJSONObject(i);
                JSONArray symbolloc = jsonObject.getJSONArray("symbolloc");
                JSONArray symbolloc_output = new JSONArray();
                for (int j = 0; j < symbolloc.length(); j++) {
                    JSONArray jsonArray = symbolloc.getJSONArray(j);
                    JSONArray jsonArray_output = new JSONArray();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int value = jsonArray.getInt(k);
                        int value_output;
                        if (k % 2 == 0) value_output = value + xtrans;
                        else value_output = value + ytrans;
                        jsonArray_output.put(k, value_output);
                    }
                    symbolloc_output.put(jsonArray_output);
                }

                // Each output symbol carries only "symbol" and "symbolloc"; other keys on the
                // input symbol are not copied.
                json_output.put("symbol", jsonObject.getString("symbol"));
                json_output.put("symbolloc", symbolloc_output);
                symbols_output.put(json_output);
            }
            image_json_output.put("symbols", symbols_output);
        } catch (Exception e) {
            Log.e("LumaStudy", "exception", e);
            Log.e("Geometry", "几何图缩放失败");
            // Discards the partly built output, so callers must check for null.
            image_json_output = null;
        }
        return image_json_output;
    }

    /**
     * 比例扩展
     * 老师画的图原始值减去左上角点的坐标值，
     * 得到的新坐标为上面新坐标乘以缩放倍率。
     * json数据结构：
     * {
     * "lines":[[[1705,531],[1785,615]...],...,],
     * "symbols":[{"symbol":"a","symbolloc":[[1685,705],...]},...,]
     * }
     *
     * @return 缩放后的json，失败时返回null
     */
    public JSONObject scale(JSONObject image_json, double alpha, int xtrans, int ytrans) {
        // Same traversal as translate, but each coordinate has its origin subtracted first and is
        // then scaled. xtrans and ytrans are therefore the origin in input units, not offsets to
        // add.
        JSONObject image_json_output = new JSONObject();
        try {
            JSONArray lines = image_json.getJSONArray("lines");
            JSONArray symbols = image_json.getJSONArray("symbols");
            JSONArray lines_output = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                JSONArray one_line = lines.getJSONArray(i);
                JSONArray one_line_output = new JSONArray();
                for (int j = 0; j < one_line.length(); j++) {
                    JSONArray jsonArray = one_line.getJSONArray(j);
                    JSONArray jsonArray_output = new JSONArray();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int value = jsonArray.getInt(k);
                        int value_output;
                        // The subtraction comes before the multiply. With xtrans 1705 and alpha
                        // 0.5, x 1785 gives 80 * 0.5 = 40. The int cast truncates toward zero, so
                        // a result of -3.7 for a point left of the origin becomes -3.
                        if (k % 2 == 0) value_output = (int) ((value - xtrans) * alpha);
                        else value_output = (int) ((value - ytrans) * alpha);
                        jsonArray_output.put(k, value_output);
                    }
                    one_line_output.put(jsonArray_output);
                }
                lines_output.put(one_line_output);
            }
            image_json_output.put("lines", lines_output);

            JSONArray symbols_output = new JSONArray();
            for (int i = 0; i < symbols.length(); i++) {
                JSONObject json_output = new JSONObject();
                JSONObject jsonObject = symbols.getJSONObject(i);
                JSONArray symbolloc = jsonObject.getJSONArray("symbolloc");
                JSONArray symbolloc_output = new JSONArray();
                for (int j = 0; j < symbolloc.length(); j++) {
                    JSONArray jsonArray = symbolloc.getJSONArray(j);
                    JSONArray jsonArray_output = new JSONArray();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        int value = jsonArray.getInt(k);
                        int value_output;
                        if (k % 2 == 0) value_output = (int) ((value - xtrans) * alpha);
                        else value_output = (int) ((value - ytrans) * alpha);
                        jsonArray_output.put(k, value_output);
                    }
                    symbolloc_output.put(jsonArray_output);
                }

                json_output.put("symbol", jsonObject.getString("symbol"));
                json_output.put("symbolloc", symbolloc_output);
                symbols_output.put(json_output);
            }
            image_json_output.put("symbols", symbols_output);
        } catch (Exception e) {
            // Any failure, including one in the symbols loop after lines succeeded, produces null.
            Log.e("LumaStudy", "exception", e);
            Log.e("Geometry", "几何图缩放失败");
            image_json_output = null;
        }
        return image_json_output;
    }
}
