/*
 * Loads a heap snapshot into memory in one pass and answers lookups by id from flat number arrays.
 * The constructor streams the top-level JSON keys in any order and keeps the string table, the
 * nodes and edges arrays, and the meta object. The meta object's field lists give each record's
 * width and the position of each field that is read. getNode and getEdge then cut a record out of
 * its array at id times width and map its type number to an enum constant by ordinal; names stay
 * string ids for getString.
 */
package com.jetbrains.nodejs.run.profile.heap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapEdge;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapEntry;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapGraphEdgeType;
import com.jetbrains.nodejs.run.profile.heap.data.V8HeapNodeType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a heap snapshot (a .heapsnapshot file that node writes) once and keeps its strings, nodes and edges, each
 * known by its place in the snapshot as its id.
 */
public class V8CachingReader {
  private final List<String> myStrings = new ArrayList<>();
  private long[] myNodes = new long[0];
  private long[] myEdges = new long[0];
  private final int myNodeFieldCount;
  private final int myNodeType;
  private final int myNodeName;
  private final int myEdgeFieldCount;
  private final int myEdgeType;
  private final int myEdgeName;
  private final int myEdgeToNode;

  public V8CachingReader(@NotNull File snapshot) throws IOException {
    JsonObject meta = null;
    try (JsonReader reader = new JsonReader(Files.newBufferedReader(snapshot.toPath(), StandardCharsets.UTF_8))) {
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          // Only the meta object is kept from the snapshot header; its node_fields and edge_fields
          // lists fix the record layout used below.
          case "snapshot" -> meta = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("meta");
          case "nodes" -> myNodes = readNumbers(reader);
          case "edges" -> myEdges = readNumbers(reader);
          case "strings" -> {
            reader.beginArray();
            while (reader.hasNext()) {
              myStrings.add(reader.nextString());
            }
            reader.endArray();
          }
          default -> reader.skipValue();
        }
      }
    }
    catch (RuntimeException e) {
      throw new IOException("Not a heap snapshot: " + snapshot.getPath(), e);
    }
    // A file without a snapshot key gives no layout to read the arrays by, even if those arrays
    // parsed.
    if (meta == null) {
      throw new IOException("Not a heap snapshot: " + snapshot.getPath());
    }
    List<String> nodeFields = names(meta.getAsJsonArray("node_fields"));
    List<String> edgeFields = names(meta.getAsJsonArray("edge_fields"));
    myNodeFieldCount = nodeFields.size();
    myNodeType = nodeFields.indexOf("type");
    myNodeName = nodeFields.indexOf("name");
    myEdgeFieldCount = edgeFields.size();
    myEdgeType = edgeFields.indexOf("type");
    myEdgeName = edgeFields.indexOf("name_or_index");
    myEdgeToNode = edgeFields.indexOf("to_node");
  }

  private static long[] readNumbers(JsonReader reader) throws IOException {
    // A builder is used because the array's length is unknown until its end is reached.
    LongStream.Builder numbers = LongStream.builder();
    reader.beginArray();
    while (reader.hasNext()) {
      numbers.add(reader.nextLong());
    }
    reader.endArray();
    return numbers.build().toArray();
  }

  private static List<String> names(JsonArray array) {
    List<String> names = new ArrayList<>();
    array.forEach(element -> names.add(element.getAsString()));
    return names;
  }

  @NotNull
  public String getString(long id) {
    return myStrings.get((int)id);
  }

  @NotNull
  public V8HeapEntry getNode(long id) {
    // Records lie one after another, so node id 2 with six fields per node starts at offset 12,
    // and its type sits at 12 plus the type field's position.
    int offset = (int)id * myNodeFieldCount;
    return new V8HeapEntry(V8HeapNodeType.values()[(int)myNodes[offset + myNodeType]], myNodes[offset + myNodeName]);
  }

  public int getEdgeCount() {
    // Integer division of the flat length by the record width: 30 numbers of 3 fields each give 10
    // edges.
    return myEdges.length / myEdgeFieldCount;
  }

  @NotNull
  public V8HeapEdge getEdge(long id) {
    int offset = (int)id * myEdgeFieldCount;
    // The snapshot stores to_node as an offset into the nodes array, not as a node id, so it is
    // divided by the node width: offset 21 with 7 fields per node is node 3.
    return new V8HeapEdge(V8HeapGraphEdgeType.values()[(int)myEdges[offset + myEdgeType]], myEdges[offset + myEdgeName],
                          myEdges[offset + myEdgeToNode] / myNodeFieldCount);
  }
}
