#!/usr/bin/env python3
"""Writes the plain stand-in ONNX models to src/main/assets (needs the PyPI package `onnx`).

The maker's models (encrypted, not in this project) are replaced by small graphs that compute
their outputs from the input image with plain ONNX operators, in the tensor layouts the
detection code reads (see README, "Stand-ins"):

- page_2.1.onnx: input [1,320,320,3] float 0..255 RGB -> output [1,1,10]: the box around the
  bright pixels (grey > 160, the paper) as corners TL,TR,BR,BL, objectness (bright pixels / 400,
  at most 1) and class score (share of the box that is bright).
- topic_2.0.onnx (8 bands) / primary_topic_1.1.onnx (6 bands): input [1,480,480,3] -> output
  [N,6]: per horizontal band of the image the box around the ink (grey < 100) as cx,cy,w,h,
  objectness (ink pixels / 60, at most 1), class score 1.
- full_2.1.onnx: input [1,480,480,3] -> output [1,24,20]: per band of 40 rows the box around
  black ink (label 0, printed) and around blue ink (label 1, handwriting) as cx,cy,w,h and one
  score per label (objectness = ink pixels / 1000, at most 1, at the box's label, 0 elsewhere).

Run from the project root: python3 tools/standin-models/make_models.py
"""
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

BIG = 1.0e4
OUT = os.path.join("src", "main", "assets")


class Graph:
    def __init__(self, size):
        self.nodes, self.inits, self.n = [], [], 0
        self.size = size

    def name(self, base):
        self.n += 1
        return "%s_%d" % (base, self.n)

    def const(self, value, dtype=np.float32):
        name = self.name("c")
        self.inits.append(numpy_helper.from_array(np.asarray(value, dtype=dtype), name))
        return name

    def op(self, op_type, inputs, **attrs):
        out = self.name(op_type.lower())
        self.nodes.append(helper.make_node(op_type, inputs, [out], **attrs))
        return out

    def band_boxes(self, mask, bands, min_pixels):
        """mask [1,S,S] of 0/1 -> (xmin, ymin, xmax, ymax, obj), each [bands,1]."""
        s = self.size
        rows = s // bands
        m = self.op("Reshape", [mask, self.const([bands, rows, s], np.int64)])
        col_any = self.op("ReduceMax", [m], axes=[1], keepdims=0)          # [bands, S]
        row_any = self.op("ReduceMax", [m], axes=[2], keepdims=0)          # [bands, rows]
        idx_x = self.const(np.arange(s))
        idx_y = self.const(np.arange(rows))
        offs = self.const(np.arange(bands).reshape(bands, 1) * rows)
        one = self.const(1.0)
        big = self.const(BIG)

        def lo(any_, idx):
            miss = self.op("Mul", [self.op("Sub", [one, any_]), big])
            return self.op("ReduceMin", [self.op("Add", [idx, miss])], axes=[1], keepdims=1)

        def hi(any_, idx):
            return self.op("Add", [self.op("ReduceMax", [self.op("Mul", [any_, idx])], axes=[1], keepdims=1), one])

        xmin, xmax = lo(col_any, idx_x), hi(col_any, idx_x)
        ymin = self.op("Add", [lo(row_any, idx_y), offs])
        ymax = self.op("Add", [hi(row_any, idx_y), offs])
        count = self.op("ReduceSum", [m, self.const([1, 2], np.int64)], keepdims=0)      # [bands]
        count = self.op("Reshape", [count, self.const([bands, 1], np.int64)])
        obj = self.op("Min", [self.op("Div", [count, self.const(float(min_pixels))]), one])
        return xmin, ymin, xmax, ymax, obj, count

    def centre(self, xmin, ymin, xmax, ymax):
        half = self.const(0.5)
        cx = self.op("Mul", [self.op("Add", [xmin, xmax]), half])
        cy = self.op("Mul", [self.op("Add", [ymin, ymax]), half])
        return cx, cy, self.op("Sub", [xmax, xmin]), self.op("Sub", [ymax, ymin])

    def grey(self, x):
        return self.op("ReduceMean", [x], axes=[3], keepdims=0)                          # [1,S,S]

    def mask(self, cond):
        return self.op("Cast", [cond], to=TensorProto.FLOAT)

    def save(self, out, out_shape, file_name, doc):
        s = self.size
        graph = helper.make_graph(
            self.nodes, file_name.replace(".onnx", ""),
            [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, s, s, 3])],
            [helper.make_tensor_value_info("output", TensorProto.FLOAT, out_shape)],
            self.inits)
        model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)],
                                  producer_name="standin-models", doc_string=doc)
        model.ir_version = 7
        onnx.checker.check_model(model)
        onnx.save(model, os.path.join(OUT, file_name))


def page_model():
    g = Graph(320)
    bright = g.mask(g.op("Greater", [g.grey("images"), g.const(160.0)]))
    xmin, ymin, xmax, ymax, obj, count = g.band_boxes(bright, 1, 400)
    area = g.op("Max", [g.op("Mul", [g.op("Sub", [xmax, xmin]), g.op("Sub", [ymax, ymin])]), g.const(1.0)])
    cls = g.op("Div", [count, area])
    row = g.op("Concat", [xmin, ymin, xmax, ymin, xmax, ymax, xmin, ymax, obj, cls], axis=1)  # [1,10]
    g.nodes.append(helper.make_node("Unsqueeze", [row, g.const([0], np.int64)], ["output"]))
    g.save("output", [1, 1, 10], "page_2.1.onnx", "stand-in page model: box around the bright paper")


def topic_model(file_name, bands):
    g = Graph(480)
    ink = g.mask(g.op("Less", [g.grey("images"), g.const(100.0)]))
    xmin, ymin, xmax, ymax, obj, _ = g.band_boxes(ink, bands, 60)
    cx, cy, w, h = g.centre(xmin, ymin, xmax, ymax)
    cls = g.const(np.ones((bands, 1)))
    g.nodes.append(helper.make_node("Concat", [cx, cy, w, h, obj, cls], ["output"], axis=1))
    g.save("output", [bands, 6], file_name, "stand-in topic model: ink box per band of %d" % bands)


def full_model():
    g = Graph(480)
    bands, labels = 12, 16
    black = g.mask(g.op("Less", [g.op("ReduceMax", ["images"], axes=[3], keepdims=0), g.const(100.0)]))
    r = g.op("Gather", ["images", g.const(0, np.int64)], axis=3)
    gr = g.op("Gather", ["images", g.const(1, np.int64)], axis=3)
    b = g.op("Gather", ["images", g.const(2, np.int64)], axis=3)
    sixty = g.const(60.0)
    blue = g.mask(g.op("And", [g.op("Greater", [g.op("Sub", [b, r]), sixty]),
                               g.op("Greater", [g.op("Sub", [b, gr]), sixty])]))
    parts = []
    for mask, label in ((black, 0), (blue, 1)):
        xmin, ymin, xmax, ymax, obj, _ = g.band_boxes(mask, bands, 1000)
        cx, cy, w, h = g.centre(xmin, ymin, xmax, ymax)
        onehot = np.zeros((1, labels))
        onehot[0, label] = 1.0
        scores = g.op("Mul", [obj, g.const(onehot)])
        parts.append(g.op("Concat", [cx, cy, w, h, scores], axis=1))                  # [bands,20]
    rows = g.op("Concat", parts, axis=0)
    g.nodes.append(helper.make_node("Unsqueeze", [rows, g.const([0], np.int64)], ["output"]))
    g.save("output", [1, 2 * bands, 4 + labels], "full_2.1.onnx",
           "stand-in full model: printed (black) and handwriting (blue) boxes per band")


if __name__ == "__main__":
    page_model()
    topic_model("topic_2.0.onnx", 8)
    topic_model("primary_topic_1.1.onnx", 6)
    full_model()
