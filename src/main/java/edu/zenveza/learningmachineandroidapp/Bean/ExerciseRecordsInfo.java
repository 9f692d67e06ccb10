/*
 * Models one page of answer records. Each record ties an exercise to its solution procedures, a
 * knowledge graph of nodes and links, and the user's per-step grading results. Every nested type
 * implements Serializable, so a whole page can be serialized when its List instances are
 * serializable too.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 类说明:答题记录信息
 */
@Keep
public class ExerciseRecordsInfo implements Serializable {

    /*
    {
        "count":0,
        "exercisesRecordResults":[
            {
                "exerciseId":"114",
                "exerciseInfo":{
                    "id":"325",
                    "textKey":"501NqKp5yZ8jaUwX5JY31575871481447",
                    "subject":"01",
                    "difficultLevel":"02",
                    "procedureId":null,
                    "procedureNo":null,
                    "stemType":0,
                    "htmlUrl":"",
                    "textDescription":""
                },
                "procedureJson":{
                    "textkey":"501NqKp5yZ8jaUwX5JY31575871481447",
                    "answerurl":"",
                    "procedures":[

                    ],
                    "similarity":0.0
                },
                "userStepCorrectResults":[

                ],
                "matchResult":"000000021"
            }
        ],
        "pageIndex":1,
        "pageSize":10
    }
    */
    public List<ExerciseRecordInfo> exercisesRecordResults;
    /**
     * count, pageIndex and pageSize describe the paging of exercisesRecordResults; the sample
     * shows pageIndex starting at 1.
     */
    public int count;
    public int pageIndex;
    public int pageSize;

    public static class ExerciseRecordInfo implements Serializable {
        public String exerciseId;
        public ExerciseInfo exerciseInfo;
        public ProcedureJson procedureJson;
        /**
         * One entry per user step, each with its grading code and entered text.
         */
        public List<CorrectResult> userStepCorrectResults;
        public String matchResult;
    }

    public static class ExerciseInfo implements Serializable {
        public String id;
        public String textkey;
        public String subject;
        public String difficultLevel;
        public String procedureId;
        public String procedureNo;
        public int stemType;// 题干类型：0/1
        public String htmlUrl;// 题干答案url
        public String textDescription;// 题干文本描述
    }

    public static class ProcedureJson implements Serializable {
        public String textkey;
        public String answerurl;
        public List<Procedure> procedures;
        public float similarity;
    }

    /**
     * One procedure: a question and answer plus the graph it draws, with links between nodes and a
     * list of named steps.
     */
    public static class Procedure implements Serializable {
        public String question;
        public String answer;
        public String procedureasktype;
        public List<LinkNode> links;
        public List<NodeInfo> nodes;
        public List<StepInfo> step;
    }

    /**
     * Attribute implements Serializable, like the other nested types here.
     */
    public static class Attribute implements Serializable {
        /**
         * Attribute fields arrive as strings, booleans and ints with no range check here; level
         * and order hold whatever the data sends.
         */
        public String reasonType;
        public String shape;
        public String nodeShape;
        public String nodeType;// 结点类型;1:知识结点;问题类型: 1:公式类;2:概念类; 3:方法类;
        public boolean headNode;// 是否为首节点，如果为首节点需要将该节点的字体变成黑色，并是方框结点
        public boolean highlight;// 是否高亮显示，如果为true，就要将其他知识结点（灰色的）都置为Invisible
        public int level;
        public int order;
    }

    /**
     * from and to are ints, the same type as NodeInfo.id, and visible and relationKG are per-edge
     * flags.
     */
    public static class LinkNode implements Serializable {
        public int from;
        public int to;
        public boolean visible;
        public boolean relationKG;// 标识是否为知识结点的层级关系
    }

    /**
     * A graph node: an int id, a display name and its Attribute.
     */
    public static class NodeInfo implements Serializable {
        public int id;
        public String name;
        public Attribute attribute;
    }

    /**
     * One named step of a procedure, keyed by an int id.
     */
    public static class StepInfo implements Serializable {
        public int id;
        public String name;
    }

    /**
     * Pairs one step's grading code with the text the user entered for it.
     */
    public static class CorrectResult implements Serializable {
        public String correctResult;// 批改结果:0表示完全正确;1表示完全匹配过程的前半段;2表示完全匹配过程的后半段;9表示正确结果且无过程
        public String userStepAnswerText;// 用户输入的步骤
    }
}
