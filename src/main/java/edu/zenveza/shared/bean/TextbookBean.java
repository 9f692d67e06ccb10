package edu.zenveza.shared.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A textbook version (press and global version id) with its nodes in order; also the node list of
 * a section's knowledge graph.
 */
public class TextbookBean implements Serializable {
    public String press;
    public String globalversion;
    public List<TextbookNodeBean> nodes;

    /**
     * Splits a graph's node list (in order, each node followed by its deeper nodes) into groups for
     * KgSyncStudyView: each node of the top level present starts a group with itself at 0, the
     * deeper nodes after it join that group. The lists are new and mutable, since the view
     * rearranges them. chapterUri and jointUri name the place the graph belongs to.
     */
    public static List<List<TextbookNodeBean>> getKgNodeList(String chapterUri, String jointUri, TextbookBean bean) {
        List<List<TextbookNodeBean>> groups = new ArrayList<>();
        if (bean == null || bean.nodes == null) {
            return groups;
        }
        int topLevel = Integer.MAX_VALUE;
        for (TextbookNodeBean node : bean.nodes) {
            if (node == null || node.attribute == null) continue;
            topLevel = Math.min(topLevel, node.attribute.level);
        }
        List<TextbookNodeBean> current = null;
        for (TextbookNodeBean node : bean.nodes) {
            if (node == null || node.attribute == null) continue;
            if (current == null || node.attribute.level <= topLevel) {
                current = new ArrayList<>();
                groups.add(current);
            }
            current.add(node);
        }
        return groups;
    }

    @Override
    public String toString() {
        return "TextbookBean{press='" + press + "', globalversion='" + globalversion + "', nodes=" + nodes + '}';
    }
}
