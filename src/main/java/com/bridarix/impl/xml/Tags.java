/*
 * Gathers in one place the string names used for XML tags, elements, attributes and keys: request
 * and file-transfer tags, alarm and statistics commands, debug-console requests and their keys,
 * service names, Raft configuration prefixes, storage-group query fields and journal/archive check
 * keys. Nothing here holds state. Apart from the nested Services holder, every field is a constant
 * String. The only method, userDataAsKvMap, turns the text of a Tag into a String-to-String map
 * and hands the parsing to StringUtils.
 */
package com.bridarix.impl.xml;

import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;

import java.util.HashMap;
import java.util.Map;

/**
 * XML tag, element, and attribute names. This is helpful in that there's a
 * central location where all of the tag/element/attribute names can be
 * monitored.
 */
public final class Tags {

    /**
     * Each of these is initialized from a literal, which makes it a compile-time constant that
     * Java copies into every class that reads it; after changing a value, recompile those classes
     * or they keep the old string.
     */
    public static final String REQUEST = "Request";
    public static final String START_FILE = "File";
    public static final String END_FILE_LIST = "EndFileList";
    public static final String START_BINARY_MODE = "BinaryMode";
    public static final String PROCESS_OUTPUT = "ProcessOutput";

    public static final String WRITE_ALARM_DEF = "WriteAlarmDef";
    public static final String GET_ALARM_DEFS = "GetAlarmDefs";
    public static final String DEL_ALARM_DEFS = "DelAlarmDefs";

    public static final String GET_METRIC_KEYS = "GetMetricKeys";
    public static final String GET_STATS_SNAPSHOT = "GetStatsSnapshot";
    public static final String STATS_SNAPSHOT_TAG_NAME = "StatsSnapshot";
    public static final String STATS_SNAPSHOT_ELEM_NAME = "Stat";
    public static final String STATS_SNAPSHOT_KEY_NAME = "Key";

    public static final String STATISTICS2_TAG = "Statistics2";
    public static final String STATSET_TAG = "StatsSet";
    public static final String STATS_CSV_TAG = "StatsCsv";
    public static final String ALARM_TAG = "Alarm";
    public static final String ALARM_WATCH_TAG = "AlarmWatch";

    public static final String ADMIN_ACCOUNT_ATTR_NAME = "AccountName";

    public static final String ENFORCER_FAILED = "EnforcerFailed";
    public static final String CONSENSUS_COMMAND_FAILED="ConsensusCommandFailed";

    public static final String RAFT_STATS = "RaftStats";

    public static final String DEBUG_RESPONSE = "DebugResponse";
    public static final String DEBUG_REQUEST_TYPE = "RequestType";
    public static final String RAFT_DUMP = "RaftDump";
    public static final String LOG_STRING = "LogString";
    public static final String ACTION = "Action";
    public static final String LIST = "List";
    public static final String SHOW_STATE_MACHINE_STATE = "ShowStateMachineState";
    public static final String REMOVE_HOST = "RemoveHost";
    public static final String REMOVE_PROCESS = "RemoveProcess";
    public static final String REMOVE_HOST_PROCESSES = "RemoveHostProcesses";
    public static final String DSM_DOMAIN = "DSMDomain";
    public static final String DSM_HOST = "DSMHost";
    public static final String DSM_DATABASE = "DSMDatabase";
    public static final String DSM_PROCESS = "DSMProcess";
    public static final String PROCESS_ADDR_PORT_KEY = "ProcessAddrPort";
    public static final String PROCESS_ADDR_KEY = "ProcessAddr";
    public static final String PID_KEY = "Pid";
    public static final String TRANSACTIONAL_KEY = "Transactional";
    public static final String HOST_ADDR_PORT_KEY = "HostAddrPort";
    public static final String HOST_ADDR_KEY = "HostAddr";
    public static final String HOST_ADVERT_ADDR_KEY = "HostAdvertAddr";
    public static final String HOST_ID_KEY = "HostId";
    public static final String DB_NAME_KEY = "DBName";
    /**
     * Holds the same text as ACTION, so a reader matching on the string alone cannot tell which of
     * the two constants a writer used.
     */
    public static final String ACTION_KEY = "Action";
    public static final String IS_CHANGED = "IsChanged";
    public static final String INFO_MSG = "InfoMsg";

    // -----------------------------------------------------------------------
    // State Machine Services
    // -----------------------------------------------------------------------
    public static final String STATE_MACHINE_NAMES_KEY = "StateMachineNames";
    public static final String ALL_STATE_MACHINES_VALUE = "ALL";

    /**
     * Service tag names.
     */
    public final class Services {

        /** Base service tag do NOT change tag value */
        public static final String SERVICE = "Service";

        /** Debug service for service allocation */
        public static final String DEBUG_SERVICE = "DebugConsole";

        /** Domain state service for service allocation */
        public static final String DOMAIN_STATE_SERVICE = "DomainState";
    }

    // -----------------------------------------------------------------------
    // Raft
    // -----------------------------------------------------------------------

    public static final String UNTIL_RESTART = "untilRestart";

    // constants related with Raft config and security files
    public static final String ANY_PREFIX = "___all___";
    /**
     * The path prefixes end in '/', so a name can be appended directly: CONFIG_PREFIX + "x" gives
     * "configuration/x".
     */
    public static final String CONFIG_PREFIX = "configuration/";
    public static final String SECURITY_PREFIX = "security/";
    /**
     * Built from SECURITY_PREFIX and still a compile-time constant, it evaluates to
     * "security/certificates/"; changing SECURITY_PREFIX moves this prefix with it.
     */
    public static final String SECURITY_CERTS_PREFIX = SECURITY_PREFIX + "certificates/";

    // Query storage groups and node information from the Raft service
    public static final String SG_LIST = "StorageGroups";
    public static final String SG_ENTRY = "StorageGroup";
    public static final String SG_NAME = "Name";
    public static final String SG_ID = "ID";
    public static final String SG_NODE = "Node";
    /**
     * Same text "ID" as SG_ID, so the two are interchangeable wherever only the string is
     * compared.
     */
    public static final String SG_NODE_ID = "ID";
    public static final String SG_STATE = "State";
    public static final String SG_LEADER_CANDIDATE = "LeaderCandidate";

    public static final String NODE_UD_TAG = "UserData";

    /** user data key holding the request group name */
    public static final String UD_REQ_GROUP_NAME_KEY = "reqGroupName";

    public static final String ARCHIVE_HISTORY = "ArchiveHistory";

    // Raft Service commands for determining unexpected journal/archive
    public static final String REQUEST_ARCHIVE_HISTORY="RequestArchiveHistory";
    public static final String CHECK_UNEXPECTED_JOURNAL="CheckForUnexpectedJournal";

    // Keys used to construct ConsensusCommand map for determining unexpected journal/archive
    public static final String UNEXPECTED_JOURNAL="UnexpectedJournal";
    public static final String EXPECTED_JOURNAL_LOCATION="ExpectedJournalLocation";
    public static final String EXPECTED_ARCHIVE_LOCATION="ExpectedArchiveLocation";
    public static final String FOUND_JOURNAL_LOCATION="FoundJournalLocation";

    // ---------------------------------------------------
    // Some Utility Functions
    // ---------------------------------------------------

    /**
     * Construct a Map from the user data tag content assuming String name-value
     * pair parsing.
     *
     * @param tag containing the user data to convert.
     *
     * @return the constructed map.
     */
    public static Map<String, String> userDataAsKvMap(Tag tag) {
        // A null tag yields an empty map rather than an exception.
        if (tag != null) {
            final String content = tag.getText();
            // Blank text, as judged by StringUtils.isBlank, skips parsing, so only text with
            // content reaches asKeyValueMap.
            if (!StringUtils.isBlank(content)) {
                return StringUtils.asKeyValueMap(content);
            }
        }

        // Each call on this path returns a new mutable HashMap, so a caller may add entries
        // without affecting other callers.
        return new HashMap<>();
    }
}
