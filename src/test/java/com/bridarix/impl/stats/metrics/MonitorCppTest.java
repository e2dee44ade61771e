/*
 * Checks that MonitorCpp's schema gives every item the type its units map to, with some names
 * fixed by value, and that absolute counters are kept apart from deltas.
 */
package com.bridarix.impl.stats.metrics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MonitorCppTest {

   @Test
   void eachItemTypeComesFromItsUnit() {
      // The item name is passed as the failure message, so a mismatch names its item.
      for (MonitorCpp.Item item : MonitorCpp.items)
         assertEquals(MonitorCpp.toType(item.units), MonitorCpp.schema.get(item.name), item.name);
      assertEquals(MetricUtils.Type.count, MonitorCpp.schema.get("Objects"));
      assertEquals(MetricUtils.Type.delta, MonitorCpp.schema.get("ObjectsCreated"));
      assertEquals(MetricUtils.Type.msec, MonitorCpp.schema.get("LocalCommitOrderTime"));
      assertEquals(MetricUtils.Type.identifier, MonitorCpp.toType(MonitorCpp.MONITOR_STATE));
      assertTrue(MonitorCpp.absCounters.contains("Objects"));
      assertFalse(MonitorCpp.isDeclaredAsCounter("ObjectsCreated"));
      assertTrue(MonitorCpp.isDeclaredAsCounter("Objects"));
      // A unit value of 0 maps to no type and throws IllegalStateException.
      assertThrows(IllegalStateException.class, () -> MonitorCpp.toType(0));
   }
}
