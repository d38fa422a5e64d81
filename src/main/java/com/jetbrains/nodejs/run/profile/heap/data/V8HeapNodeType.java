package com.jetbrains.nodejs.run.profile.heap.data;

/**
 * The kinds of heap snapshot nodes, in the order of V8's numbering, which the snapshot's nodes use.
 */
public enum V8HeapNodeType {
  /**
   * Order matters: a snapshot's type number is read as the ordinal.
   */
  kHidden, kArray, kString, kObject, kCode, kClosure, kRegExp, kHeapNumber, kNative, kSynthetic, kConsString, kSlicedString,
  kSymbol, kBigInt, kObjectShape, kWasmObject
}
