/*
 * Holds a static table of reportable statistics, each an Item with a metric name, a column header,
 * a bucket type, a column alignment and a unit code. When the class is loaded, a static block
 * walks the table once. For each name it stores a MetricUtils.Type in schema via toType, and it
 * adds the name to one of the unit sets: absolute counters, percents, gauges, milliseconds or
 * identifiers. isDeclaredAsCounter then answers from the gauges set. Java finishes this static
 * initialization before any other class can use a static member, so lookups from elsewhere always
 * see the filled sets and map.
 */
package com.bridarix.impl.stats.metrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * MonitorCpp encodes information about which statistics can be reported,
 * for viewing in a tabular text output format.
 */
public class MonitorCpp {
   /**
    * Names whose unit is MONITOR_COUNT or MONITOR_NUMBER. toType maps both of these units to
    * MetricUtils.Type.count, so this set and schema agree for these names.
    */
   static Set<String> absCounters = new HashSet<>();
   /**
    * Names whose unit is MONITOR_PERCENT, such as PercentCpuTime, which schema records as percent.
    */
   static Set<String> percentCounters = new HashSet<>();
   /**
    * Names whose unit is MONITOR_IDENTIFIER, such as Hostname or NodeState; every such entry in
    * the table is built with LEFT_ALIGN.
    */
   static Set<String> stringIdentifiers = new HashSet<>();

   /**
    * Names whose unit is MONITOR_MILLISECONDS, which schema records as msec.
    */
   static Set<String> msCounters = new HashSet<>();
   /**
    * Filled by the static block with the names whose unit is MONITOR_DELTA, such as ObjectsCreated
    * or BytesSent; isDeclaredAsCounter reads only this set.
    */
   static Set<String> gauges = new HashSet<>();

   /**
    * Returns true for every name not in gauges, including names absent from the table. For
    * example, "ObjectsCreated" (MONITOR_DELTA) gives false, while "Objects" (MONITOR_COUNT),
    * "Hostname" and an unlisted "Foo" all give true.
    */
   static boolean isDeclaredAsCounter(String metric) {
      return !gauges.contains(metric);
   }

   /**
    * Bucket kind stored in Item.type. The factory methods below pick SIMPLE_BUCKET,
    * SYNCTRACE_COUNT, SYNCTRACE_TIME or _COMPLEX; none of them produces SCALED_BUCKET.
    */
   public enum Types {
      SIMPLE_BUCKET,
      SCALED_BUCKET,
      SYNCTRACE_COUNT,
      SYNCTRACE_TIME,
      _COMPLEX
   }
   
   /**
    * Unit codes stored in Item.units. The static block and toType branch on these exact values, so
    * a new code needs a case in toType or class loading throws, and it also needs a branch in the
    * static block to land in a set.
    */
   static final int MONITOR_COUNT = 1;
   static final int MONITOR_MILLISECONDS = 2;
   /**
    * toType maps this code to identifier, but the static block has no set branch for it. An item
    * using it would get a schema entry plus a message on stderr; no table entry uses it.
    */
   static final int MONITOR_STATE = 3;
   static final int MONITOR_NUMBER = 4;
   static final int MONITOR_PERCENT = 5;
   static final int MONITOR_IDENTIFIER = 6;
   static final int MONITOR_DELTA = 7;

   /**
    * Column alignment codes kept in Item.alignment. Only COMPLEX_ITEM lets a caller choose one;
    * the other factories fix RIGHT_ALIGN.
    */
   static final int LEFT_ALIGN = 1;
   static final int RIGHT_ALIGN = 2;

   /**
    * Builds a right-aligned SIMPLE_BUCKET item; the desc argument becomes Item.header, the column
    * text.
    */
   static Item SIMPLE_ITEM(String name, String desc, int unit) {
      return new Item(name, desc, MonitorCpp.Types.SIMPLE_BUCKET, RIGHT_ALIGN, unit);
   }
   /**
    * Builds a right-aligned SYNCTRACE_COUNT item; in the table it is used with MONITOR_DELTA stall
    * counts.
    */
   static Item ST_COUNT_ITEM(String name, String desc, int unit) {
      return new Item(name, desc, MonitorCpp.Types.SYNCTRACE_COUNT, RIGHT_ALIGN, unit);
   }
   /**
    * Builds a right-aligned SYNCTRACE_TIME item; in the table it is used with MONITOR_MILLISECONDS
    * wait times.
    */
   static Item ST_TIME_ITEM(String name, String desc, int unit) {
      return new Item(name, desc, MonitorCpp.Types.SYNCTRACE_TIME, RIGHT_ALIGN, unit);
   }
   /**
    * The only factory that takes an alignment; the table passes LEFT_ALIGN for identifier columns
    * such as Hostname and RIGHT_ALIGN for everything else.
    */
   static Item COMPLEX_ITEM(String name, String desc, int align, int unit) {
      return new Item(name, desc, MonitorCpp.Types._COMPLEX, align, unit);
   }
   
   /**
    * items indicate for each reported statistics:
    *  - the name of the metric,
    *  - a description (appropriate for real-time tabular display),
    *  - a type (simple counter, synchronization profiling information, ...)
    *  - an alignment, for left or right aligned text output as a justified column
    *  - a unit type, one of the MONITOR_* categories
    */
   public static Item items[] = {
      SIMPLE_ITEM("Objects", "Objects", MONITOR_COUNT),
      SIMPLE_ITEM("PurgedObjects", "Purged Objects", MONITOR_COUNT),
      SIMPLE_ITEM("ObjectsCreated", "Objs Created", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsSaved", "Objs Saved", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsImported", "Objs Imported", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsExported", "Objs Exported", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsLoaded", "Objs Loaded", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsReloaded", "Objs Reloaded", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsPurged", "Objs Purged", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsDropped", "Objs Dropped", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsDroppedPurged", "Purged Objs Dropped", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsDeleted", "Objs Deleted", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsRequested", "Objs Requested", MONITOR_DELTA),
      SIMPLE_ITEM("ObjectsBounced", "Objs Bounced", MONITOR_DELTA),
      SIMPLE_ITEM("Commits", "Commits", MONITOR_DELTA),
      SIMPLE_ITEM("Rollbacks", "Rollbacks", MONITOR_DELTA),
      SIMPLE_ITEM("Inserts", "Inserts", MONITOR_DELTA),
      SIMPLE_ITEM("Updates", "Updates", MONITOR_DELTA),
      SIMPLE_ITEM("Deletes", "Deletes", MONITOR_DELTA),
      COMPLEX_ITEM("Stalls", "Stalls", RIGHT_ALIGN, MONITOR_DELTA),
      SIMPLE_ITEM("SqlMsgs", "SQL Msgs", MONITOR_DELTA),
      SIMPLE_ITEM("SqlListenerSqlProcTime", "SQL Processing Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("SqlListenerThrottleTime", "SQL Throttle Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("SqlListenerIdleTime", "SQL Idle Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("SqlListenerStallTime", "SQL Stall Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("NodePingTime", "Node Ping Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("NodeApplyPingTime", "Node Apply Ping Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("NodePostMethodTime", "Node Post Time", MONITOR_MILLISECONDS),
      ST_COUNT_ITEM("IdManagerBlockingStallCount", "Id Manager Blocking Stalls", MONITOR_DELTA),
      ST_COUNT_ITEM("IdManagerNonBlockingStallCount", "Id Manager Non Blocking Stalls", MONITOR_DELTA),
      ST_COUNT_ITEM("PendingUpdateStallCount", "Pending Update Stalls", MONITOR_DELTA),
      ST_COUNT_ITEM("PlatformCatalogStallCount", "Platform Catalog Sync Fingerprints Stalls", MONITOR_DELTA),
      SIMPLE_ITEM("PlatformObjectCheckOpenTime", "Platform Object Check Open Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("PlatformObjectCheckPopulatedTime", "Platform Object Check Populated Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("PlatformObjectCheckCompleteTime", "Platform Object Check Complete Time", MONITOR_MILLISECONDS),

      COMPLEX_ITEM("StallPointWaitTime", "Stall Point Wait Time", RIGHT_ALIGN, MONITOR_MILLISECONDS),
      COMPLEX_ITEM("SyncPointWaitTime", "Sync Point Wait Time", RIGHT_ALIGN, MONITOR_MILLISECONDS),
      SIMPLE_ITEM("TransactionBlockedTime", "Transaction Blocked Time", MONITOR_MILLISECONDS),
      ST_TIME_ITEM("PendingInsertWaitTime", "Pending Insert Wait Time", MONITOR_MILLISECONDS),
      ST_TIME_ITEM("PendingUpdateWaitTime", "Pending Update Wait Time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("MessagesReceived", "Msg Recvd", MONITOR_DELTA),
      SIMPLE_ITEM("MessagesSent", "Msg Sent", MONITOR_DELTA),
      SIMPLE_ITEM("PacketsReceived", "Pckt Recvd", MONITOR_DELTA),
      SIMPLE_ITEM("PacketsSent", "Pckets Sent", MONITOR_DELTA),
      SIMPLE_ITEM("AdminReceived", "Admin Recvd", MONITOR_DELTA),
      SIMPLE_ITEM("AdminSent", "Admin Sent", MONITOR_DELTA),
      SIMPLE_ITEM("ClientReceived", "Client Recvd", MONITOR_DELTA),
      SIMPLE_ITEM("ClientSent", "Client Sent", MONITOR_DELTA),
      SIMPLE_ITEM("ServerReceived", "Srvr Recvd", MONITOR_DELTA),
      SIMPLE_ITEM("ServerSent", "Srvr Sent", MONITOR_DELTA),
      SIMPLE_ITEM("BytesReceived", "Bytes Recvd", MONITOR_DELTA),
      SIMPLE_ITEM("BytesSent", "Bytes Sent", MONITOR_DELTA),
      SIMPLE_ITEM("BytesBuffered", "Bytes Buffered", MONITOR_DELTA),
      SIMPLE_ITEM("DiskWritten", "Dsk Writes", MONITOR_COUNT),
      SIMPLE_ITEM("HeapAllocated", "Bytes allocated", MONITOR_NUMBER),
      SIMPLE_ITEM("HeapActive", "Total charge of allocator", MONITOR_NUMBER),
      SIMPLE_ITEM("HeapMapped", "Allocator reserve size", MONITOR_NUMBER),
      SIMPLE_ITEM("Memory", "Memory", MONITOR_NUMBER),
      SIMPLE_ITEM("PageFaults", "Page Flts", MONITOR_COUNT),
      SIMPLE_ITEM("ArchiveQueue", "Arch Queue", MONITOR_COUNT),
      SIMPLE_ITEM("LogMsgs", "Log Msgs", MONITOR_COUNT),

      SIMPLE_ITEM("JrnlWrites", "Jrl Wrts", MONITOR_COUNT),
      SIMPLE_ITEM("JrnlBytes", "Jrl Bytes", MONITOR_COUNT),
      SIMPLE_ITEM("JournalQueue", "Journal Queue", MONITOR_COUNT),
      SIMPLE_ITEM("RefactorTXQueueTime", "Time spent managing tx queue", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("NodeSocketBufferWriteTime", "Time spent in writing in inter-node socket writes", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("MessageSequencerSortTime", "Time spent in sorting queue", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("MessageSequencerMergeTime", "Time spent in merging queue with unsent messages", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("BroadcastTime", "Time spent in broadcasting messages", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("NonChairSplitTime", "Non-chair split time", MONITOR_MILLISECONDS),
      ST_TIME_ITEM("WaitForSplitTime", "Index insert wait for split time", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("NumSplits", "Index splits performed", MONITOR_DELTA),
      SIMPLE_ITEM("ArchiveBufferedBytes", "Archive Buffered Bytes", MONITOR_DELTA),
      COMPLEX_ITEM("Milliseconds", "Elapsed", RIGHT_ALIGN, MONITOR_MILLISECONDS),
      COMPLEX_ITEM("UserMilliseconds", "User Mode", RIGHT_ALIGN, MONITOR_MILLISECONDS),
      COMPLEX_ITEM("KernelMilliseconds", "System", RIGHT_ALIGN, MONITOR_MILLISECONDS),

      COMPLEX_ITEM("NumberCores", "Cores", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("Hostname", "Host", LEFT_ALIGN, MONITOR_IDENTIFIER),
      COMPLEX_ITEM("NodeType", "Node Type", LEFT_ALIGN, MONITOR_IDENTIFIER),
      COMPLEX_ITEM("NodeState", "State", LEFT_ALIGN, MONITOR_IDENTIFIER),
      COMPLEX_ITEM("ArchiveDirectory", "Archive", LEFT_ALIGN, MONITOR_IDENTIFIER),
      COMPLEX_ITEM("PercentUserTime", "% User", RIGHT_ALIGN, MONITOR_PERCENT),
      COMPLEX_ITEM("PercentSystemTime", "% System", RIGHT_ALIGN, MONITOR_PERCENT),
      COMPLEX_ITEM("PercentCpuTime", "% CPU", RIGHT_ALIGN, MONITOR_PERCENT),
      COMPLEX_ITEM("EffectiveVersion", "Eff Vers", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("ActualVersion", "Act Vers", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("ProcessId", "PID", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("NodeId", "Node", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("ClientCncts", "Client Cncts", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("CurrentCommittedTransactions", "Comm Trans", RIGHT_ALIGN, MONITOR_NUMBER),      
      COMPLEX_ITEM("CurrentActiveTransactions", "Active Trans", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("CurrentPurgedTransactions", "Purged Trans", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("OldestActiveTransaction", "Oldest Active", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("OldestCommittedTransaction", "Oldest Committed", RIGHT_ALIGN, MONITOR_NUMBER),
      SIMPLE_ITEM("SnapshotAlbumsClosed", "Number of snapshot albums closed", MONITOR_DELTA),
      SIMPLE_ITEM("SnapshotAlbumsClosedForGC", "Number of snapshot albums closed to allow expunging of old record versions", MONITOR_DELTA),
      COMPLEX_ITEM("SnapshotAlbumTime", "Time a snapshot album was open", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("SnapshotAlbumSize", "Number of snapshots in a snapshot album", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("SendQueueSize", "Size of all unsorted message sequencer queues", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("SendSortingQueueSize", "Size of all sorted message sequencer queues", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("SocketBufferBytes", "Size of all socket send buffers", RIGHT_ALIGN, MONITOR_NUMBER),
      SIMPLE_ITEM("RemoteCommitTime", "Time spent waiting for remote commit to finish", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("IdleTime", "Time when no threads were active", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ActiveTime", "Time spent in all active threads", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ClientThreadBacklog", "Time waiting to allocate a client thread", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("AtomProcessingThreadBacklog", "Time waiting to allocate an atom processing thread", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("HTTPProcessingThreadBacklog", "Time waiting to allocate an HTTP storage thread", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ArchiveReadTime", "Time spent in archive read", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ArchiveWriteTime", "Time spent in archive write", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ArchiveFsyncTime", "Time spent finishing archive writes", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ArchiveDirectoryTime", "Time spent in archive directory operations", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("JournalWriteTime", "Time spent in journal write", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("JournalFsyncTime", "Time spent finishing journal writes", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("JournalDirectoryTime", "Time spent in journal directory operations", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("LoadObjectTime", "Time spent loading objects from archive", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ArchiveSyncThrottleTime", "Time in archive synchronization throttle", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("MemoryThrottleTime", "Time in heap memory throttle", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("PruneAtomsThrottleTime", "Time pruning throttled for sake of SM", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("ArchiveBandwidthThrottleTime", "Time in archive I/O throttle", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("JournalBandwidthThrottleTime", "Time in journal I/O throttle", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("CreatePlatformRecordsTime", "Time waiting for creation of Records atom", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("PendingEventsCommitTime", "Time waiting for commit event processing", MONITOR_MILLISECONDS),
      COMPLEX_ITEM("DependentCommitWaits", "Number of commits waiting for dependencies to become visible first", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("ObjectFootprint", "Estimated memory per object", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("WriteLoadLevel", "Objects per second over maximum sustainable rate", RIGHT_ALIGN, MONITOR_NUMBER),
      COMPLEX_ITEM("WriteThrottleSetting", "Microseconds throttle time per write", RIGHT_ALIGN, MONITOR_NUMBER),
      SIMPLE_ITEM("WriteThrottleTime", "Time writes waiting to let SM catch up", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("LocalCommitOrderTime", "Time spent putting local commit in order", MONITOR_MILLISECONDS),
      SIMPLE_ITEM("CheckCompleteOptimized", "Number of times we were able to make use of an optimized check complete", MONITOR_DELTA),
      SIMPLE_ITEM("CheckCompleteFull", "Number of times we did a full check complete", MONITOR_DELTA),
   };
   
   /**
    * One row of the table, with fields fixed at construction. name is the key used in schema and
    * the unit sets, while header is the column text and may differ from it: ObjectsCreated shows
    * as "Objs Created".
    */
   static class Item {
      final String name;
      final String header;
      final Types type;
      final int alignment;
      final int units;
      
      /**
       * Stores the values as given, with no check that units is a MONITOR_* code or alignment an
       * alignment code; a bad unit surfaces only when toType runs in the static block.
       */
      public Item(String name, String header, Types type, int alignment, int units) {
         this.name = name;
         this.header = header;
         this.type = type;
         this.alignment = alignment;
         this.units = units;
      }      
   }

   /**
    * Maps each item name to its reporting type. If two items shared a name, the later one in items
    * would win because put overwrites, while each set would hold the name only once.
    */
   static Map<String, MetricUtils.Type> schema = new HashMap<>();

   // build the schema and sort each item into a set by its unit type
   static {
      // This loop must come after the items and schema initializers in the source, since Java runs
      // static initializers in textual order. Placed earlier, items and schema would still be null
      // and the loop would throw.
      for (Item item : items) {
         // toType runs before the unit checks below. An unrecognised code therefore throws here,
         // and class initialization fails with ExceptionInInitializerError instead of reaching the
         // stderr message.
         schema.put(item.name, toType(item.units));

         // Each name lands in at most one set. For example, DiskWritten (MONITOR_COUNT) and NodeId
         // (MONITOR_NUMBER) both go to absCounters, while ObjectsCreated (MONITOR_DELTA) goes to
         // gauges.
         if (item.units == MONITOR_COUNT || item.units == MONITOR_NUMBER) {
            absCounters.add(item.name);
         } else if (item.units == MONITOR_PERCENT) {
            percentCounters.add(item.name);
         } else if (item.units == MONITOR_DELTA) {
            gauges.add(item.name);
         } else if (item.units == MONITOR_MILLISECONDS) {
            msCounters.add(item.name);
         } else if (item.units == MONITOR_IDENTIFIER) {
            stringIdentifiers.add(item.name);
         } else {
            // Because toType has already run for this item, the only code that can reach this
            // branch is MONITOR_STATE, which toType accepts but no set covers. The loop continues
            // with the next item.
            System.err.println(String.format("Stat [%s]: unknown unit type [%d]", item.name, item.units));
         }
      }
   }

   /**
    * Translates a MONITOR_* code into the MetricUtils.Type stored in schema; for example, 7
    * (MONITOR_DELTA) gives delta and 5 (MONITOR_PERCENT) gives percent.
    */
   static MetricUtils.Type toType(int unit) {
      switch (unit) {
      case MonitorCpp.MONITOR_IDENTIFIER:
      // STATE and IDENTIFIER share the identifier type, just as COUNT and NUMBER share count
      // below.
      case MonitorCpp.MONITOR_STATE:
         return MetricUtils.Type.identifier;
      case MonitorCpp.MONITOR_COUNT:
      case MonitorCpp.MONITOR_NUMBER:
         return MetricUtils.Type.count;
      case MonitorCpp.MONITOR_MILLISECONDS:
         return MetricUtils.Type.msec;
      case MonitorCpp.MONITOR_DELTA:
         return MetricUtils.Type.delta;
      case MonitorCpp.MONITOR_PERCENT:
         return MetricUtils.Type.percent;
      default:
         // Any code outside 1 to 7 ends up here. When called from the static block, the exception
         // stops class initialization, so no member of MonitorCpp can be used afterwards.
         throw new IllegalStateException("unknown unit type " + unit);

      }
   }

}
