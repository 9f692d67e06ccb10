/*
 * Restores a saved quiz attempt into a QuizSession from JSON records. applyLayout installs the
 * layout as the course, records each page's section count with putExtraScore, stores each section
 * object with addPartialResult, and stores a base64 image per section, cut from that page's
 * history image when the section has a sectionloc. The other apply methods then mark sections
 * correct or completed. With a negative sectionindex they turn the record's global section number
 * into a page and in-page index through findPageSection, which reads those counts, so the layout
 * must be applied first. A non-negative sectionindex is used directly as the page, with section 0,
 * and each method reports through its boolean result instead of throwing JSON errors.
 */
package app.daldera.restore;

import android.graphics.Bitmap;
import android.util.Log;

import app.image.ImageCodec;
import app.image.ImageCropper;
import quiz.progress.QuizSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state between calls; everything is read from and written to
 * the QuizSession passed in.
 */
public class SolutionRestorer {

	/**
	 * Copies the array's elements in order; if reading one throws, the error is logged and the
	 * strings read so far are returned, so the list can be shorter than the array.
	 */
	public static List<String> toStringList(JSONArray jsonArray) {
		List<String> list = new ArrayList();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			Log.w("DaldeRa", "swallowed JSONException", e);
		}
		return list;
	}

	// Maps a global section index to a page index and the section index within that page.
	public static JSONObject findPageSection(QuizSession session, int sectionindex) {
		if (session == null) {
			return null;
		}
		JSONObject outjson = null;
		try {
			// The map holds page index to section count as written by applyLayout; pages are
			// walked in ascending order while a running total of their counts is kept.
			Map<Integer, Integer> sectionCounts = session.getExtraScores();
			List<Integer> pageindices = new ArrayList();
			pageindices.addAll(sectionCounts.keySet());
			Collections.sort(pageindices);
			int section = 0;
			for (int i = 0; i < pageindices.size(); i++) {
				int pageindex = pageindices.get(i).intValue();
				int sectioncount = sectionCounts.get(pageindex).intValue();
				// Example: counts {0:2, 1:3} and sectionindex 3: page 0 covers sections 0 and 1 so
				// the total becomes 2, then 2 + 3 > 3 on page 1, giving pageindex 1 and
				// sectionindex 1.
				if (section + sectioncount > sectionindex) {
					outjson = new JSONObject();
					outjson.put("pageindex", pageindex);
					outjson.put("sectionindex", sectionindex - section);
					return outjson;
				}
				section += sectioncount;
			}
		} catch (Exception e) {
		}
		// Null when the index is at or past the sum of all counts, when no counts are recorded, or
		// when any exception occurs, since it is ignored.
		return outjson;
	}

	/**
	 * Stores a solve procedure as a section's completion entry and returns true only when a new
	 * entry was added.
	 */
	public static boolean applyProcedure(QuizSession session, JSONObject json, int sectionindex) {
		try {
			if (sectionindex < 0) {
				if (session.getCourse() != null) {
					JSONObject sectionsubjson = null;
					if (json.has("sectionprocedurejson")) {
						sectionsubjson = json.getJSONObject("sectionprocedurejson");
					}
					// The number comes from sectionprocedurejson when that object has
					// sectionindex, otherwise from the top-level sectionindex; a missing key
					// throws and the call ends in false.
					JSONObject pageinfo = findPageSection(session, sectionsubjson != null && sectionsubjson.has("sectionindex") ? sectionsubjson.getInt("sectionindex") : json.getInt("sectionindex"));
					if (pageinfo != null) {
						int pageIndex = pageinfo.getInt("pageindex");
						int sectionIndex = pageinfo.getInt("sectionindex");
						// An already completed section is left as it is and reported as false, so
						// a repeated record does not overwrite it.
						if (session.isCompleted(pageIndex, sectionIndex)) {
							return false;
						}
						// Priority is solveprocedure in the sub-object, then similaryprocedures in
						// the sub-object, then the same two keys at top level; a
						// similaryprocedures array is wrapped in a new object under that key. With
						// none of them, null is passed as the procedure.
						if (sectionsubjson == null) {
							JSONObject procedurejson = null;
							if (json.has("solveprocedure")) {
								procedurejson = json.getJSONObject("solveprocedure");
							} else if (json.has("similaryprocedures")) {
								procedurejson = new JSONObject().put("similaryprocedures", json.getJSONArray("similaryprocedures"));
							}
							session.addCompleted(pageIndex, sectionIndex, procedurejson);
						} else if (sectionsubjson.has("solveprocedure")) {
							session.addCompleted(pageIndex, sectionIndex, sectionsubjson.getJSONObject("solveprocedure"));
						} else if (sectionsubjson.has("similaryprocedures")) {
							session.addCompleted(pageIndex, sectionIndex, new JSONObject().put("similaryprocedures", sectionsubjson.getJSONArray("similaryprocedures")));
						} else if (!sectionsubjson.has("solveprocedure")) {
							JSONObject procedurejson = null;
							if (json.has("solveprocedure")) {
								procedurejson = json.getJSONObject("solveprocedure");
							} else if (json.has("similaryprocedures")) {
								procedurejson = new JSONObject().put("similaryprocedures", json.getJSONArray("similaryprocedures"));
							}
							session.addCompleted(pageIndex, sectionIndex, procedurejson);
						}
						return true;
					}
				}
				// No course, or a section number past every page, records nothing.
				return false;
			} else {
				// In page mode sectionprocedurejson is required; its solveprocedure is read only
				// after the completion check, and a missing key ends in false through the catch.
				JSONObject sectionjson = json.getJSONObject("sectionprocedurejson");
				if (session.isCompleted(sectionindex, 0)) {
					return false;
				}
				session.addCompleted(sectionindex, 0, sectionjson.getJSONObject("solveprocedure"));
			}
			return true;
		} catch (Exception e) {
			Log.e("DaldeRa", "exception", e);
		}
		return false;
	}

	/**
	 * Stores a step-correctness record with addCorrectJson unless the section is already marked
	 * correct.
	 */
	public static boolean applyStepCorrect(QuizSession session, JSONObject json, int sectionindex) {
		try {
			if (sectionindex < 0) {
				if (session.getCourse() != null) {
					JSONObject sectionsubjson = null;
					if (json.has("sectionstepcorrectjson")) {
						sectionsubjson = json.getJSONObject("sectionstepcorrectjson");
					}
					// When sectionstepcorrectjson is present it must carry sectionindex itself;
					// the top-level sectionindex is used only when the sub-object is absent.
					JSONObject pageinfo = findPageSection(session, sectionsubjson != null ? sectionsubjson.getInt("sectionindex") : json.getInt("sectionindex"));
					if (pageinfo != null) {
						int pageIndex = pageinfo.getInt("pageindex");
						int sectionIndex = pageinfo.getInt("sectionindex");
						if (session.isCorrect(pageIndex, sectionIndex)) {
							return false;
						}
						// The sub-object is stored when present, otherwise the whole record.
						session.addCorrectJson(pageIndex, sectionIndex, sectionsubjson != null ? sectionsubjson : json);
					}
				}
			} else {
				JSONObject sectionjson = json.getJSONObject("sectionstepcorrectjson");
				if (session.isCorrect(sectionindex, 0)) {
					return false;
				}
				session.addCorrectJson(sectionindex, 0, sectionjson);
			}
			return true;
		} catch (Exception e) {
			Log.e("DaldeRa", "exception", e);
		}
		return false;
	}

	/**
	 * Stores sectionjson as the correct entry and its solveprocedure as the completion entry, each
	 * only if not already present; true means the correct entry was newly added, and the
	 * completion may still be added when false is returned.
	 */
	public static boolean applySections(QuizSession session, JSONObject json, int sectionindex) {
		try {
			if (sectionindex < 0) {
				if (session.getCourse() != null) {
					JSONObject sectionjson = json.getJSONObject("sectionjson");
					JSONObject pageinfo = findPageSection(session, sectionjson.getInt("sectionindex"));
					if (pageinfo != null) {
						int pageIndex = pageinfo.getInt("pageindex");
						int section = pageinfo.getInt("sectionindex");
						boolean outvalue = !session.isCorrect(pageIndex, section);
						if (outvalue) {
							session.addCorrectJson(pageIndex, section, sectionjson);
						}
						if (!session.isCompleted(pageIndex, section)) {
							// sectionjson must contain solveprocedure; if it is missing
							// getJSONObject throws after the correct entry was already added,
							// which stays while false is returned.
							session.addCompleted(pageIndex, section, sectionjson.getJSONObject("solveprocedure"));
						}
						return outvalue;
					}
				}
			} else {
				JSONObject sectionjson = json.getJSONObject("sectionjson");
				boolean outvalue = !session.isCorrect(sectionindex, 0);
				if (outvalue) {
					session.addCorrectJson(sectionindex, 0, sectionjson);
				}
				if (!session.isCompleted(sectionindex, 0)) {
					session.addCompleted(sectionindex, 0, sectionjson.getJSONObject("solveprocedure"));
				}
				return outvalue;
			}
			// No course or no matching page records nothing.
			return false;
		} catch (Exception e) {
			Log.e("DaldeRa", "exception", e);
		}
		return false;
	}

	public static boolean applyLayout(QuizSession session, JSONObject json, int sectionindex) {
		JSONObject layoutjson;
		try {
			// Both key spellings are accepted; with neither, the JSONException returns false.
			if (json.has("layoutjson")) {
				layoutjson = json.getJSONObject("layoutjson");
			} else {
				layoutjson = json.getJSONObject("layoutJson");
			}
			if (sectionindex < 0) {
				// History is read before setCourse; entry k is used as the base64 image of page k.
				List<String> images = session.getHistory();
				session.setCourse(layoutjson);
				if (json.has("originalimgpath")) {
					session.setLabels(toStringList(json.getJSONArray("originalimgpath")));
				}
				if (layoutjson.has("suites")) {
					JSONArray suites = layoutjson.getJSONArray("suites");
					Bitmap image = null;
					String checkimg = null;
					for (int k = 0; k < suites.length(); k++) {
						// When history has fewer entries than suites, image and checkimg keep the
						// previous page's values, so later pages reuse the last decoded image.
						if ((images != null) && (images.size()>k)) {
							checkimg = images.get(k);
							if ((checkimg != null) && (!"".equals(checkimg))) {
								image = ImageCodec.base64ToBitmap(checkimg);
							} else {
								image = null;
							}
						}
						JSONObject suite = suites.getJSONObject(k);
						if (suite.has("sections")) {
							JSONArray locations = suite.getJSONArray("sections");
							session.putExtraScore(k, locations.length());
							if (locations.length() > 0) {
								for (int i = 0; i < locations.length(); i++) {
									JSONObject locationobj = locations.getJSONObject(i);
									session.addPartialResult(k, i, locationobj);
									// A section with sectionloc gets the area cut from the page
									// image; one without gets the whole page re-encoded with
									// newlines removed; nothing is stored without an image.
									if (locationobj.has("sectionloc")) {
										if (image != null) {
											session.addUserAnswer(k, i, ImageCropper.cropToBase64(locationobj.getJSONArray("sectionloc"), image));
										}
									} else if (image != null) {
										session.addUserAnswer(k, i, ImageCodec.bitmapToBase64(image).replaceAll("\\n", ""));
									}
								}
							} else {
								// An empty sections array has already recorded count 0 and gets
								// one null partial result at section 0.
								session.addPartialResult(k, 0, null);
							}
						} else {
							// A page without sections counts 0, so findPageSection never maps a
							// section to it; the raw history string is stored as its answer
							// instead of a re-encoded bitmap.
							session.putExtraScore(k, 0);
							session.addPartialResult(k, 0, null);
							if (image != null) {
								session.addUserAnswer(k, 0, checkimg);
							}
						}
					}
				} else {
					// Returns false here although the course has already been replaced.
					return false;
				}
			} else if (session.getCourse() != null) {
				JSONArray suites = session.getCourse().getJSONArray("suites");
				// Example: with 2 suites, sectionindex 2 gives 2 < 3 and the new layout's first
				// suite is appended; sectionindex 1 changes nothing. At most one suite is appended
				// per call.
				if (suites.length() < sectionindex + 1) {
					JSONObject suite = null;
					try {
						suite = layoutjson.getJSONArray("suites").getJSONObject(0);
					} catch (JSONException e1) {
						Log.w("DaldeRa", "swallowed JSONException", e1);
					}
					// If the first suite cannot be read, the error is logged and suite stays null
					// when passed on.
					suites.put(suite);
					session.addPartialResult(sectionindex, 0, suite);
				}
			} else {
				// With no course yet, the layout becomes the course and the first section of its
				// first suite is stored as section 0 of this page, or null if any step of reaching
				// it fails.
				session.setCourse(layoutjson);
				try {
					JSONArray sections = layoutjson.getJSONArray("suites").getJSONObject(0).getJSONArray("sections");
					session.addPartialResult(sectionindex, 0, sections.getJSONObject(0));
				} catch (Exception e) {
					session.addPartialResult(sectionindex, 0, null);
				}
			}
		} catch (JSONException e) {
			// Changes already made to the session before the error remain.
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds section images from the stored course and history as applyLayout does, without
	 * replacing the course; counts are written only for pages without a sections key, and partial
	 * results only for those or for empty sections arrays.
	 */
	public static boolean loadSuites(QuizSession session) {
		try {
			List<String> images = session.getHistory();
			JSONObject course = session.getCourse();
			if ((course != null) && (course.has("suites"))) {
				JSONArray suites = course.getJSONArray("suites");
				Bitmap image = null;
				String checkimg = null;
				for (int k = 0; k < suites.length(); k++) {
					if ((images != null) && (images.size()>k)) {
						checkimg = images.get(k);
						if ((checkimg != null) && (!"".equals(checkimg))) {
							image = ImageCodec.base64ToBitmap(checkimg);
						} else {
							image = null;
						}
					}
					JSONObject suite = suites.getJSONObject(k);
					if (suite.has("sections")) {
						JSONArray locations = suite.getJSONArray("sections");
						if (locations.length() > 0) {
							for (int i = 0; i < locations.length(); i++) {
								JSONObject locationobj = locations.getJSONObject(i);
								if (locationobj.has("sectionloc")) {
									if (image != null) {
										session.addUserAnswer(k, i, ImageCropper.cropToBase64(locationobj.getJSONArray("sectionloc"), image));
									}
								} else if (image != null) {
									session.addUserAnswer(k, i, ImageCodec.bitmapToBase64(image).replaceAll("\\n", ""));
								}
							}
						} else {
							session.addPartialResult(k, 0, null);
						}
					} else {
						session.putExtraScore(k, 0);
						session.addPartialResult(k, 0, null);
						if (image != null) {
							session.addUserAnswer(k, 0, checkimg);
						}
					}
				}
				// True once the course has suites, even when no image was available.
				return true;
			}
		} catch (JSONException e) {
		}
		// False with no course, no suites key, or a JSON error part way, which can leave some
		// answers already stored.
		return false;
	}

	public static boolean applySectionJsons(QuizSession session, JSONObject json, int sectionindex) {
		try {
			if (sectionindex < 0) {
				// Starts empty so the loop below polls at least once.
				Map<Integer, Integer> sectionCounts = new HashMap();
				// Wait until the per-page section counts are available, for at most 300 polls
				// (about 9 s): a layout without suites, or one that failed, never records any.
				int polls = 0;
				while (((sectionCounts == null) || (sectionCounts.size() == 0)) && polls++ < 300) {
					try {
						Thread.sleep(30);
					} catch (Exception e2) {
						Log.e("DaldeRa", "exception", e2);
					}
					sectionCounts = session.getExtraScores();
				}
				List<Integer> pageindices = new ArrayList();
				// If the counts never appear, no page is walked and true is returned with nothing
				// applied.
				pageindices.addAll(sectionCounts.keySet());
				// Ascending page order keeps the running counter in step with the numbering
				// findPageSection uses.
				Collections.sort(pageindices);
				int section = 0;
				Iterator localIterator = pageindices.iterator();
				while (localIterator.hasNext()) {
					int pageIndex = ((Integer) localIterator.next()).intValue();
					int sectioncount = sectionCounts.get(Integer.valueOf(pageIndex)).intValue();
					for (int jindex = 0; jindex < sectioncount; jindex++) {
						// Keys are global section numbers as strings. The counter advances for every
						// section, so with keys "0" and "2" section 1 is skipped and "2" is still
						// read.
						String ksection = String.valueOf(section);
						if (json.has(ksection)) {
							JSONObject sectionjson = json.getJSONObject(ksection).getJSONObject("sectionjson");
							// The correct entry is stored even if one exists; a solveprocedure
							// replaces the completion entry, while a record without one marks only
							// an uncompleted section, with null.
							session.addCorrectJson(pageIndex, jindex, sectionjson);
							if (sectionjson.has("solveprocedure")) {
								session.addCompleted(pageIndex, jindex, sectionjson.getJSONObject("solveprocedure"));
							} else if (!session.isCompleted(pageIndex, jindex)) {
								session.addCompleted(pageIndex, jindex, null);
							}
						}
						section++;
					}
				}
			} else {
				// Page mode reads only the record under key "0" and stores each part as section 0
				// of the page only if not already present.
				JSONObject sectionjson = json.getJSONObject(String.valueOf(0)).getJSONObject("sectionjson");
				if (!session.isCorrect(sectionindex, 0)) {
					session.addCorrectJson(sectionindex, 0, sectionjson);
				}
				if (!session.isCompleted(sectionindex, 0)) {
					if (sectionjson.has("solveprocedure")) {
						session.addCompleted(sectionindex, 0, sectionjson.getJSONObject("solveprocedure"));
					} else {
						session.addCompleted(sectionindex, 0, null);
					}
				}
			}
		} catch (Exception e) {
			Log.e("DaldeRa", "exception", e);
			return false;
		}
		return true;
	}
}
