/*
 * Paints a geometry figure described in JSON onto the canvas each time the view is drawn. onDraw
 * stores the canvas and calls render, which has buildFigureJson scale and center the first figure
 * entry to the view size with GeometryScaler. loadSymbolPositions then walks the resulting
 * subgraphs: SymbolMatcher supplies symbol locations, which are cached in symbolPositions before
 * the lines and then the labels are drawn. When config is set, its "lines" pairs of symbol names
 * decide which segments and labels turn red.
 */
package app.geometry.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.ralvirix.latexview.latex.LaTexTextView;

import app.geometry2.GeometryScaler;
import app.geometry2.SymbolMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeometryView extends View {
	public Context context;
	public Paint paint;


	/**
	 * Replaced on every onDraw; the drawing methods use this field, so they only work during a
	 * draw pass.
	 */
	public Canvas canvas;
	public double width;
	public double height;
	public boolean autoDraw = true;
	/**
	 * Null means nothing is highlighted; otherwise "lines" holds pairs of symbol names.
	 */
	public JSONObject config;
	public String label;
	public JSONArray figureData;
	public List<String> pendingLabels;
	public GeometryScaler transformer = new GeometryScaler();
	/**
	 * Maps a symbol name to its x and y; a repeated name overwrites the earlier entry, and the map
	 * is never cleared between draws.
	 */
	public Map<String, float[]> symbolPositions = new HashMap<String, float[]>();

	public GeometryView(Context context, double width, double height, JSONArray figureData) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		if(this.label != null)
		{
			this.label = this.label.replaceAll(" ", "");
		}
		this.figureData = figureData;
		this.pendingLabels = new ArrayList<String>();
		// All per-item colour changes are made on this one shared paint, so each drawing step sets
		// the colour it needs.
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3);
		paint.setTextSize(26);
		paint.setAntiAlias(true);

	}


	/**
	 * Each entry is read as [[x1,y1],[x2,y2],...] and entries with fewer than two points are
	 * skipped; the first malformed entry stops the rest and returns false.
	 */
	public final boolean drawLines(JSONArray lines, JSONArray symbolinfo) {
		boolean success = false;
		try {
			JSONArray line = null;
			JSONArray point1 = null;
			JSONArray point2 = null;
			int linenum = lines.length();
			for(int i = 0; i < linenum; i++) {
				line = lines.getJSONArray(i);
				if(line.length() > 1) {
					boolean needHighlighted = isHighlightedLine(line, symbolinfo);
					if(needHighlighted){
						paint.setColor(Color.RED);
					}else{
						paint.setColor(Color.BLACK);
					}
					point1 = line.getJSONArray(0);
					point2 = line.getJSONArray(1);
					canvas.drawLine(point1.getInt(0), point1.getInt(1), point2.getInt(0), point2.getInt(1), paint);

				}

			}

			success = true;
		}
		catch(Exception e) {
			Log.e("GeoApp", "exception", e);
		}

		return success;

	}

	/**
	 * A segment is red when its two endpoints match two symbols that appear as a pair in config
	 * "lines", in either order: endpoints at symbols A and B with pair ["B","A"] gives true.
	 */
	public final boolean isHighlightedLine(JSONArray line, JSONArray symbolinfo){
		boolean highlighted = false;
		if(config == null) return highlighted;
		try {
			JSONArray highlightedSymbols = new JSONArray();
			JSONArray point1 = line.getJSONArray(0);
			JSONArray point2 = line.getJSONArray(1);
			for(int i=0; i < symbolinfo.length(); i++) {
				JSONObject item = symbolinfo.getJSONObject(i);
				// Locations are compared with JSONArray.equals; only the first two matching symbol
				// names are kept.
				if(item.getJSONArray("symbolloc").equals(point1)) {
					highlightedSymbols.put(item.getString("symbol"));
				}else if(item.getJSONArray("symbolloc").equals(point2)){
					highlightedSymbols.put(item.getString("symbol"));
				}
				if(highlightedSymbols.length() == 2){
					break;
				}
			}
			if(config.has("lines")){
				JSONArray lines = config.getJSONArray("lines");
				// If fewer than two endpoint symbols were found, the segment stays unhighlighted.
				if(highlightedSymbols.length() > 1){
					String h1 = highlightedSymbols.getString(0);
					String h2 = highlightedSymbols.getString(1);
					for(int j=0; j< lines.length(); j++){
						JSONArray linesPair = lines.getJSONArray(j);
						String firstPair = linesPair.getString(0);
						String secondPair = linesPair.getString(1);
						if((h1.equals(firstPair) && h2.equals(secondPair)) || (h2.equals(firstPair) && h1.equals(secondPair))){
							highlighted = true;
							break;
						}

					}
				}
			}

		}catch (Exception e){
			Log.e("GeoApp", "exception", e);
		}
		return  highlighted;
	}

	public final void loadSymbolPositions(JSONArray graphData) {
		try {
			JSONArray symbolinfo = null;
			JSONObject subgraphData = null;
			JSONObject item = null;
			JSONArray symbolloc = null;
			for(int i=0; i < graphData.length(); i++) {
				SymbolMatcher symbolMatcher = new SymbolMatcher();
				// The matcher's output for each subgraph supplies both the cached positions and
				// the endpoint names used for line highlighting.
				symbolinfo = symbolMatcher.matchSymbols(graphData.getJSONObject(i));
				subgraphData = graphData.getJSONObject(i);

				for(int j=0; j < symbolinfo.length(); j++) {
					item = symbolinfo.getJSONObject(j);
					symbolloc = item.getJSONArray("symbolloc");
					float[] pt = new float[2];
					pt[0] = symbolloc.getInt(0);
					pt[1] = symbolloc.getInt(1);
					this.symbolPositions.put(item.getString("symbol"), pt);
				}

				// Lines are drawn before symbols so the labels are painted over them.
				drawLines(subgraphData.getJSONArray("lines"), symbolinfo);
				drawSymbols(subgraphData.getJSONArray("symbols"));

			}

		}
		catch(Exception e) {
			Log.e("GeoApp", "exception", e);
		}

	}


	/**
	 * Each symbol location needs at least three points; the label is anchored at the integer
	 * midpoint of points 0 and 2, so (10,40) and (31,60) give (20,50).
	 */
	public final boolean drawSymbols(JSONArray symbols) {
		boolean success = false;
		int symbolNum = 0;
		JSONObject item = null;
		JSONArray symbolloc = null;
		String symbol = null;
		JSONArray point1 = null;
		JSONArray point2 = null;

		try {
			symbolNum = symbols.length();
			for(int i = 0; i < symbolNum; i++) {
				item = symbols.getJSONObject(i);
				symbolloc = item.getJSONArray("symbolloc");
				symbol = item.getString("symbol");
				point1 = symbolloc.getJSONArray(0);
				point2 = symbolloc.getJSONArray(2);

				// This symbol is skipped entirely and never drawn.
				if("\\bot".equals(symbol)){
					continue;
				}

				// LaTeX symbols are rendered to a bitmap, plain ones drawn as text
				if(symbol.contains("\\")) {
					// A highlighted LaTeX symbol is wrapped in \textcolor{red}{...} instead of
					// changing the paint.
					boolean needHightLighted = isHighlightedSymbol(symbol);
					if(needHightLighted){
						symbol = "\\textcolor{red}{"+symbol+"}";
					}
					LaTexTextView drawer = new LaTexTextView(context);
					// The bitmap is rendered at the view's width and placed with its top-left
					// corner at the midpoint.
					Bitmap lineBitmap = drawer.renderBitmap(symbol,(int)width);
					canvas.drawBitmap(lineBitmap, (point1.getInt(0) + point2.getInt(0))/2,  (point1.getInt(1) + point2.getInt(1))/2, paint);
				} else{
					boolean needHightLighted = isHighlightedSymbol(symbol);
					if(needHightLighted){
						paint.setColor(Color.RED);
					}else{
						paint.setColor(Color.BLACK);
					}
					canvas.drawText(symbol, (point1.getInt(0) + point2.getInt(0))/2,  (point1.getInt(1) + point2.getInt(1))/2, paint);
				}
			}

			success = true;
		}
		catch(Exception e) {
			Log.e("GeoApp", "exception", e);
		}

		return success;
	}

	/**
	 * Unlike lines, a symbol is red if it appears in any pair, whatever its partner.
	 */
	public final boolean isHighlightedSymbol(String symbol){
		boolean highlighted = false;
		if(config == null) return highlighted;
		try{
			if(config.has("lines")){
				JSONArray lines = config.getJSONArray("lines");
				for(int i=0; i< lines.length(); i++){
					JSONArray linesPair = lines.getJSONArray(i);
					String firstPair = linesPair.getString(0);
					String secondPair = linesPair.getString(1);
					if(symbol.equals(firstPair) || symbol.equals(secondPair)){
						highlighted = true;
						break;
					}
				}
			}
		}catch (JSONException e){
			Log.e("GeoApp", "exception", e);
		}
		return  highlighted;
	}


	public boolean render(boolean autodraw) {
		boolean success = true;
		JSONArray internalGraph = buildFigureJson();

		try {

			loadSymbolPositions(internalGraph);

		}
		catch(Exception e) {
			success = false;
		}
		finally {
			// Pending labels are reset whether or not drawing succeeded.
			this.pendingLabels = new ArrayList<String>();
		}

		return success;

	}
	/**
	 * Example: view 300 by 500 and figureloc [10,20,110,70] give a 100 by 50 figure, scaleX 3.0
	 * and scaleY 480/50 = 9.6, so scale 3.0, translateX (300-300)/2 = 0 and translateY (500-150)/2
	 * = 175.
	 */
	public JSONArray buildFigureJson(){
		JSONArray jsonArray = new JSONArray();
		JSONObject origin = null;
		JSONObject subgraphCenter = null;
		JSONObject translation = null;
		JSONObject figure = null;
		JSONArray figureloc = null;
		int xmin = 0;
		int ymin = 0;
		double subwidth = 0;
		double subheight = 0;
		double scale = 0;
		double scaleX = 0;
		double scaleY = 0;
		int translateX = 0;
		int translateY = 0;
		// Only the first entry of figureData is processed; an empty array throws and the method
		// returns null.
		int subgraphCount = 1;

		try{
			for(int i=0; i < subgraphCount; i++) {
				figure = figureData.getJSONObject(i);
				figureloc = figure.getJSONArray("figureloc");
				origin = figure.getJSONObject("content");
				xmin = figureloc.getInt(0);  //left
				ymin = figureloc.getInt(1);  //top
				subwidth = figureloc.getInt(2) - xmin; //width
				subheight = figureloc.getInt(3) - ymin; //height
				// fit the figure into the view, then center it
				scaleX = 1.0 * this.width / subwidth;
				// Twenty pixels of height are held back when fitting, but centering below uses the
				// full height.
				scaleY = 1.0 * (this.height-20) / subheight;
				// Taking the smaller factor keeps the aspect ratio and fits both dimensions.
				scale = scaleX < scaleY ? scaleX : scaleY;

				subgraphCenter = transformer.scale(origin,scale, xmin, ymin);
				// The cast truncates the spare space before halving it, so odd leftovers lose one
				// pixel.
				translateX = (int) (this.width - subwidth * scale)/2;
				translateY = (int) (this.height - subheight * scale)/2;
				translation = transformer.translate(subgraphCenter, translateX, translateY);
				jsonArray.put(translation);
			}

		}catch (Exception e){
			// A null result makes loadSymbolPositions fail on its first call and log, so nothing
			// is drawn.
			jsonArray = null;
			Log.e("GeoApp", "exception", e);
		}


		return jsonArray;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The canvas must be stored before render, since every draw call goes through this field.
		this.canvas = canvas;
		render(autoDraw);

	}


}
