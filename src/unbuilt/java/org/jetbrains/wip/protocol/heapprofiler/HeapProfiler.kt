/*
 * Builds request objects for the HeapProfiler protocol domain, one function per method, each
 * returning a WipRequest for the caller to send. Methods without parameters return the bare
 * request. The others write each argument under a fixed key, and some optional values go through
 * writer overloads that take an extra null argument. Sampling and object-lookup requests declare
 * typed results, and the rest use Unit.
 */
package org.jetbrains.wip.protocol.heapprofiler

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeDouble
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest

@Suppress("unused")
fun AddInspectedHeapObject(heapObjectId: CharSequence): WipRequest<Unit> {
  val m = WipRequest<Unit>("HeapProfiler.addInspectedHeapObject")
  writeString(m, "heapObjectId", heapObjectId)
  return m
}

@Suppress("unused")
fun CollectGarbage(): WipRequest<Unit> {
  // The request is returned straight from the constructor because no arguments need writing.
  return WipRequest<Unit>("HeapProfiler.collectGarbage")
}

@Suppress("unused")
fun Disable(): WipRequest<Unit> {
  return WipRequest<Unit>("HeapProfiler.disable")
}

@Suppress("unused")
fun Enable(): WipRequest<Unit> {
  return WipRequest<Unit>("HeapProfiler.enable")
}

@Suppress("unused")
fun GetHeapObjectId(objectId: CharSequence): WipRequest<GetHeapObjectIdResult> {
  val m = WipRequest<GetHeapObjectIdResult>("HeapProfiler.getHeapObjectId")
  writeString(m, "objectId", objectId)
  return m
}

@Suppress("unused")
fun GetObjectByHeapObjectId(objectId: CharSequence,
                      objectGroup: CharSequence? = null): WipRequest<GetObjectByHeapObjectIdResult> {
  val m = WipRequest<GetObjectByHeapObjectIdResult>("HeapProfiler.getObjectByHeapObjectId")
  writeString(m, "objectId", objectId)
  // objectGroup is optional and, like other nullable strings in these builders, uses the
  // writeString overload that ends with a null argument.
  writeString(m, "objectGroup", objectGroup, null)
  return m
}

@Suppress("unused")
fun GetSamplingProfile(): WipRequest<GetSamplingProfileResult> {
  return WipRequest<GetSamplingProfileResult>("HeapProfiler.getSamplingProfile")
}

@Suppress("unused")
fun StartSampling(samplingInterval: Double? = null): WipRequest<Unit> {
  val m = WipRequest<Unit>("HeapProfiler.startSampling")
  // A nullable Double goes through writeDouble with an extra null argument.
  writeDouble(m, "samplingInterval", samplingInterval, null)
  return m
}

@Suppress("unused")
fun StartTrackingHeapObjects(trackAllocations: Boolean? = null): WipRequest<Unit> {
  val m = WipRequest<Unit>("HeapProfiler.startTrackingHeapObjects")
  // Nullable Booleans here use the three-argument writeBoolean, unlike the optional string and
  // double writes.
  writeBoolean(m, "trackAllocations", trackAllocations)
  return m
}

@Suppress("unused")
fun StopSampling(): WipRequest<StopSamplingResult> {
  // Unlike StartSampling, this request declares a typed StopSamplingResult.
  return WipRequest<StopSamplingResult>("HeapProfiler.stopSampling")
}

@Suppress("unused")
fun StopTrackingHeapObjects(reportProgress: Boolean? = null): WipRequest<Unit> {
  val m = WipRequest<Unit>("HeapProfiler.stopTrackingHeapObjects")
  writeBoolean(m, "reportProgress", reportProgress)
  return m
}

@Suppress("unused")
fun TakeHeapSnapshot(reportProgress: Boolean? = null): WipRequest<Unit> {
  val m = WipRequest<Unit>("HeapProfiler.takeHeapSnapshot")
  // Same reportProgress key and writer as StopTrackingHeapObjects.
  writeBoolean(m, "reportProgress", reportProgress)
  return m
}
