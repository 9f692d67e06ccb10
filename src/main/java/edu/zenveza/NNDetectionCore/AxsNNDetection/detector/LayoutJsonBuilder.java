/*
 * Turns a list of per-page detection results into one flat JSON array. For each page, buildPages
 * adds a topictext object followed by one object per geometry box. The topictext object holds the
 * page location, the line and formula tree, and any handwritten answer and other regions. Each
 * region list is filtered by label through LabelFilter and sorted by the box's getLeftY value
 * before it is written.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.detector;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.utils.LabelFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayoutJsonBuilder {
	private List<DetectionResultModel> results;

	public LayoutJsonBuilder(List<DetectionResultModel> detectionResults) {
		// The list is kept as given, not copied, so buildPages reads whatever it holds at the time
		// it is called.
		this.results = detectionResults;
	}

	/**
	 * sort key for answer block
	 */
	private static int answerSortKey(BoxInfoModel drm) {
		return drm.getLeftY();
	}

	/**
	 * sort key for other block
	 */
	private static int otherSortKey(BoxInfoModel drm) {
		return drm.getLeftY();
	}

	/**
	 * sort key for region block
	 */
	private static int regionSortKey(BoxInfoModel drm) {
		return drm.getLeftY();
	}

	/////////////////// geometry ////////////////////////
	/**
	 * 
	 * @param result one page detection result
	 * @return geometry regions of the page
	 */
  private JSONArray geometryRegions(DetectionResultModel result) {
    List<BoxInfoModel> geometryBoxes = LabelFilter.filterByLabel(result, "geometry");
    JSONArray regions = new JSONArray();
    
    if (geometryBoxes.size() == 0) {
      return regions;
    }
    // Collections.sort is stable, so boxes with equal getLeftY keep the order LabelFilter
    // returned; the sort reorders that returned list in place.
    Collections.sort(geometryBoxes, Comparator.comparingInt(LayoutJsonBuilder::regionSortKey));
    
    for (int i = 0; i < geometryBoxes.size(); ++i) {
      JSONObject obj = new JSONObject();
      obj.put("regionloc", geometryBoxes.get(i).generateCoordinates());
      obj.put("regiontype", "geometry");
      // geometryfigure is always written as an empty object.
      obj.put("geometryfigure", new JSONObject());
      regions.add(obj);
    }
    return regions;
  }
	/////////////////// other ////////////////////////
  private JSONArray otherRegions(DetectionResultModel result) {
    List<BoxInfoModel> otherBoxes = LabelFilter.filterByLabel(result, "other");
    JSONArray regions = new JSONArray();
    if (otherBoxes.size() == 0) {
      return regions;
    }
    Collections.sort(otherBoxes, Comparator.comparingInt(LayoutJsonBuilder::otherSortKey));
    for (int i = 0; i < otherBoxes.size(); ++i) {
      JSONObject obj = new JSONObject();
      obj.put("otherloc", otherBoxes.get(i).generateCoordinates());
      obj.put("inline", false);
      obj.put("othername", "other::default");
      // The name starts as other::default and is overwritten only for boxes labelled figure_title.
      if (otherBoxes.get(i).getLabelName().equals("figure_title")) {
        obj.put("othername", "other::name");
      }
      regions.add(obj);
    }
    return regions;
  }

	/////////////////// answer ////////////////////////
  private JSONArray answerRegions(DetectionResultModel result) {
    List<BoxInfoModel> answerBoxes = LabelFilter.filterByLabel(result, "hwanswer");
    JSONArray regions = new JSONArray();
    if (answerBoxes.size() == 0) {
      return regions;
    }
    // Each answer entry carries only answerloc, ordered by ascending getLeftY.
    Collections.sort(answerBoxes, Comparator.comparingInt(LayoutJsonBuilder::answerSortKey));
    for (int i = 0; i < answerBoxes.size(); ++i) {
      JSONObject obj = new JSONObject();
      obj.put("answerloc", answerBoxes.get(i).generateCoordinates());
      regions.add(obj);
    }
    return regions;
  }

	/////////////////// all pages ////////////////////////
  public JSONArray buildPages() {
    JSONArray pages = new JSONArray();
    for (int i = 0; i < this.results.size(); ++i) {
      // The page's topictext object always comes first. For two pages, the first with two geometry
      // boxes and the second with none, the array reads topictext, geometry, geometry, topictext.
      pages.add(this.buildTopicText(this.results.get(i)));
      JSONArray regions = this.geometryRegions(this.results.get(i));
      if (regions.size() > 0) {
        // Geometry objects are appended flat into the same array rather than nested under their
        // page.
        pages.addAll(regions);
      }
    }
    return pages;
  }

	/////////////////// topic and sub page ////////////////////////

	/**
	 * build topic text region from one page
	 * 
	 * @param result one page detection result
	 * @return topictext region
	 */
  public JSONObject buildTopicText(DetectionResultModel result) {
    JSONObject topicText = new JSONObject();
    // The page location comes from the result's own JSON under pageloc, not from the boxes.
    topicText.put("regionloc", result.getResultJson().getJSONArray("pageloc"));
    topicText.put("regiontype", "topictext");
    topicText.put("lines", LabelFilter.buildBlockTree(
        LabelFilter.filterByLabel(result, "line"),
        LabelFilter.filterByLabel(result, "formula")));
    JSONArray answerRegions = this.answerRegions(result);
    // The hwanswer and othercontent keys are added only when their lists are non-empty, so readers
    // of this JSON must treat them as optional.
    if (answerRegions.size() > 0) {
      topicText.put("hwanswer", answerRegions);
    }
    JSONArray otherRegions = this.otherRegions(result);
    if (otherRegions.size() > 0) {
      topicText.put("othercontent", otherRegions);
    }
    return topicText;
  }
}
