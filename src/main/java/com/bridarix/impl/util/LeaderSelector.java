package com.bridarix.impl.util;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class implements the various algorithms used in the selection of
 * Storage Group leaders and of Entry Node.
 *
 * Adding Archive IDs is done via the add method.  Selection of leaders
 * (archive instances that have the lowest possibility of storage group
 * conflicts) and of the entry node is done via the selectLeaders call.
 * The start options for each archive are produced by the getOptions call.
 */
public class LeaderSelector<Archive>
{
    /**
     * The leader chosen for this storage group is the entry node returned by selectLeaders.
     */
    private final long UNPARTITIONED_STORAGE_GROUP_ID = 2;

    private List<String> notes = new LinkedList<String>();
    private Map<String, Archive> uuidmap = new HashMap<String, Archive>();
    /**
     * Keyed by archive ID. The value counts how many added histories list that ID as an
     * OtherArchive with EndTime 0.
     */
    private Map<String, Integer> aliveCount = new HashMap<String, Integer>();
    private Map<Archive, Long> lastWrites = new HashMap<Archive, Long>();
    private Map<Long, Vector<Archive>> candidates = new HashMap<Long, Vector<Archive>>();
    /**
     * This holds the highest epoch seen per storage group. The candidates map keeps only archives
     * that reported exactly that epoch.
     */
    private Map<Long, Long> candidateEpochs = new HashMap<Long, Long>();
    private Map<Archive, Vector<Long>> leadingStorageGroups = new HashMap<Archive, Vector<Long>>();
    private Archive unpartitionedStorageGroupLeader = null;
    private long maxEpoch = 0;
    private Set<Long> onlineStorageGroups = new HashSet<Long>();

    /**
     * Indicate that certain storage groups should be considered already taken.
     * Use this to fill onlineStorageGroup with a list of storage groups that
     * are on-line and therefore should not be considered for leadership.
     *
     * @param onlineGroups A list of storage group identifiers that are online.
     */
    public void addOnlineStorageGroups(Collection<Long> onlineGroups)
    {
        onlineStorageGroups.addAll(onlineGroups);
    }

    /**
     * Add an archive's ID (as provided by the ArchiveHistory call) to
     * the collection used to generation the various recommendation processes.
     *
     * @param archive The AdminService API server for the archive.
     * @param archiveHistory The response from the ArchiveHistory API call.
     */
    public void add(Archive archive, Tag archiveHistory)
    {
        try {
            String local = archiveHistory.getAttribute("LocalArchive");

            // The first archive added for an ID wins; a later one with the same ID is not recorded
            // at all.
            if (uuidmap.containsKey(local)) {
                notes.add("Skipping duplicate LocalArchive ID " + local +
                        " for " + archive.toString());
                return;
            }

            lastWrites.put(archive, archiveHistory.getLongAttribute("LastWrite"));
            uuidmap.put(local, archive);
            // Keeps any count already built from earlier archives' references to this ID.
            if (!aliveCount.containsKey(local))
                aliveCount.put(local, 0);

            for (Tag child: archiveHistory) {
                try {
                    if (child.isNamed("OtherArchive") && child.getLongAttribute("EndTime") == 0) {
                        String other = child.getAttribute("Archive");
                        int count = 0;
                        if (aliveCount.containsKey(other))
                            count = aliveCount.get(other);
                        aliveCount.put(other, count + 1);
                    }
                } catch (XmlException xmle) {
                    // A malformed entry is noted and skipped. Any other runtime error aborts this
                    // add, with uuidmap and lastWrites already updated.
                    notes.add("Malformed OtherArchive entry: " + xmle.getMessage() + "\nTag: " + child.toString());
                } catch (RuntimeException re) {
                    throw new IllegalStateException("Invalid archive history: " + re.getMessage() + "\nArchive: " + archive.toString());
                }
            }

            // If there is no ArchiveState child, the archive simply contributes no candidates.
            Tag archiveState = archiveHistory.findChild("ArchiveState");
            parseArchiveState(archive, archiveState);

        } catch (XmlException xmle) {
            notes.add("Archive history was not readable for " + archive.toString());
        }
    }

    /**
     * Extract information from an archive's archive sate response tag.
     * In particular extract storage group leadership information.
     * @param archive The archive being added to the leader selection set.
     * @param archiveState The ArchiveState tag from the archive's ArchiveHistory.
     * @throws XmlException if the formatting of the state tag is (unexpectedly) invalid.
     */
    private void parseArchiveState(Archive archive, Tag archiveState) throws XmlException
    {
        if (archiveState != null) {
            Tag leaderCandidates = archiveState.findChild("LeaderCandidate");
            if (leaderCandidates != null) {
                // maxEpoch spans all archives and groups; getOptions gives the entry node maxEpoch
                // + 1.
                long epoch = leaderCandidates.getLongAttribute("epoch");
                if (epoch > maxEpoch) {
                    maxEpoch = epoch;
                }

                for (Tag storageGroup: leaderCandidates) {
                    if (storageGroup.getName().equals("StorageGroup")) {
                        long sgId = storageGroup.getLongAttribute("id");
                        long candidateEpoch = 0;
                        if (candidateEpochs.containsKey(sgId)) {
                            candidateEpoch = candidateEpochs.get(sgId);
                        }
                        Vector<Archive> candidateVector = candidates.get(sgId);
                        // A newer epoch discards candidates from older epochs, and an older epoch
                        // is ignored. For example, A at epoch 3 and then B and C at epoch 5 for
                        // one group leave [B, C].
                        if (candidateVector == null || epoch > candidateEpoch) {
                            candidateVector = new Vector<Archive>();
                            candidates.put(sgId, candidateVector);
                        }
                        if (epoch >= candidateEpoch) {
                            candidateVector.add(archive);
                            candidateEpochs.put(sgId, epoch);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear existing recording of archive IDs and remove any previously
     * generated recommendations.
     */
    public void clear()
    {
        notes.clear();
        uuidmap.clear();
        aliveCount.clear();
        lastWrites.clear();
        candidates.clear();
        candidateEpochs.clear();
        // Online groups are also forgotten, so they must be re-added after a clear.
        onlineStorageGroups.clear();
        leadingStorageGroups.clear();
        unpartitionedStorageGroupLeader = null;
        maxEpoch = 0;
    }

    /**
     * Use the collected archive IDs to pick archive instances with which to
     * boot a database.
     * <p/>
     * This method uses the current state of the storage groups contained in the
     * database as reported by the archive's ArchiveHistory response.  It also
     * assumes that Storage Group archive availability will not change during the
     * execution of the algorithm.
     *
     * It attempts to pick the lowest number of archives which minimize the chance
     * of storage group conflicts without worrying about transaction group
     * conflicts.  If archive history holds no leader candidates, the archive
     * that is alive in most OtherArchive entries and has the most recent
     * LastWrite is picked.
     *
     * @param requireEntryNode {@code true} to require an entry node to be identified.
     * @return the archive candidate that has the lowest potential for storage group conflicts.
     */
    public Archive selectLeaders(boolean requireEntryNode)
    {
        // Anything referenced by the OtherArchive list but not a candidate
        // doesn't have a candidate that can be booted
        for (String uuid: aliveCount.keySet()) {
            // This only adds a note; unknown IDs never take part in selection.
            if (!uuidmap.containsKey(uuid))
                notes.add("OtherArchive references an unknown ID: " + uuid);
        }

        // If there are last known leader candidates that hold our
        // lead, use them instead.
        if (!candidates.isEmpty()) {
            leadingStorageGroups.clear();
            // First try and minimize the number of leader archives.  Do this
            // by maximizing the number of known storage groups assigned to
            // each archives.
            Map<Archive, Integer> popularity = new HashMap<Archive, Integer>
                    (candidates.size());
            // Popularity is the number of storage groups an archive is a candidate for. Online
            // groups are counted too.
            for (Vector<Archive> candidateVector: candidates.values()) {
                for (Archive archive: candidateVector) {
                    int count = 0;
                    if (popularity.containsKey(archive)) {
                        count = popularity.get(archive);
                    }
                    popularity.put(archive, 1 + count);
                }
            }

            for (Map.Entry<Long, Vector<Archive>> entry: candidates.entrySet()) {
                long sgId = entry.getKey();

                // Online groups get no leader. If group 2 is online, the entry node therefore
                // stays null.
                if (onlineStorageGroups.contains(sgId)) {
                    notes.add(String.format("Storage group %d is already on-line.",
                                            sgId));
                    continue;
                }

                // Comparison is strict, so ties keep the earliest-added candidate. For example,
                // with [B, C] both of popularity 2, B leads.
                Archive leader = entry.getValue().get(0);

                for (Archive candidate: entry.getValue()) {
                    if (popularity.get(candidate) > popularity.get(leader)) {
                        leader = candidate;
                    }
                }

                if (!leadingStorageGroups.containsKey(leader)) {
                    leadingStorageGroups.put(leader, new Vector<Long>());
                }
                leadingStorageGroups.get(leader).add(sgId);

                if (sgId == UNPARTITIONED_STORAGE_GROUP_ID) {
                    unpartitionedStorageGroupLeader = leader;
                }
            }

            if (requireEntryNode && unpartitionedStorageGroupLeader == null) {
                notes.add("There is no leader archive for the UNPARTITIONED " +
                        "storage group.");
            }

            // In this branch the result is only the UNPARTITIONED leader, and it may be null even
            // when requireEntryNode is false.
            return unpartitionedStorageGroupLeader;

        } else if (uuidmap.size() == 0) {
            // No archives added.
            return null;
        } else if (uuidmap.size() == 1) {
            // No choice
            return uuidmap.values().iterator().next();
        }

        // First, the archive that is alive with most OtherArchive entries
        int maxAlive = 0;
        // Only IDs of added archives count towards the maximum; if all counts are 0, every added
        // archive is in mostAlive.
        for (Map.Entry<String, Integer> entry: aliveCount.entrySet()) {
            String uuid = entry.getKey();
            if (uuidmap.containsKey(uuid)) {
                int count = entry.getValue();
                if (count > maxAlive)
                    maxAlive = count;
            }
        }

        // Construct the set of archives with most aliveCount
        Set<Archive> mostAlive = new HashSet<Archive>();
        for (Map.Entry<String, Integer> entry: aliveCount.entrySet()) {
            if (entry.getValue() == maxAlive) {
                String uuid = entry.getKey();
                if (uuidmap.containsKey(uuid)) {
                    mostAlive.add(uuidmap.get(uuid));
                }
            }
        }

        // Finally, the archive with the most recent LastWrite
        Archive best = null;
        long maxWrite = -1;
        // HashSet iteration order is not insertion order, so among equal candidates the pick is
        // not defined by add order.
        for (Archive alive: mostAlive) {
            long lastWrite = lastWrites.get(alive);

            // The first zero LastWrite found ends the search immediately, whatever the others
            // hold.
            if (lastWrite == 0) {
                // Prefer archives that (presumably) have not been fully
                // booted yet and therefore have never performed writes.
                best = alive;
                break;
            } else if (lastWrite > maxWrite) {
                best = alive;
                maxWrite = lastWrite;
            }
        }

        return best;
    }

    /**
     * Retrieve the Options structure that should be passed to StartDatabase
     * via AdminService for the given archive.
     * <p/>
     * It is best to call selectLeaders before calling this method.
     *
     * @return The Options structure, empty if there are no leader candidates.
     */
    public Map<String, String> getOptions(Archive archive)
    {
        Map<String, String> options = new HashMap<String, String>();

        // With no candidates the map stays empty, and neither option is passed.
        if (!candidates.isEmpty()) {
            // Only the entry node gets an epoch; e.g. a maxEpoch of 5 gives "6".
            if (archive.equals(unpartitionedStorageGroupLeader)) {
                options.put("--storage-group-epoch", Long.toString(maxEpoch + 1));
            }

            StringBuffer buffer = new StringBuffer();
            if (leadingStorageGroups.containsKey(archive)) {
                for (long sgId: leadingStorageGroups.get(archive)) {
                    if (buffer.length() > 0) {
                        buffer.append(",");
                    }
                    buffer.append(sgId);
                }
            }

            // An archive leading no group still gets "none" whenever any candidates exist.
            if (buffer.length() == 0) {
                buffer.append("none");
            }

            options.put("--storage-group-leader", buffer.toString());
        }

        return options;
    }

    /**
     * Retrieve a list of notes/warnings about the selection and analysis process.
     *
     * @return An unmodifiable version of the notes/warnings.
     */
    public List<String> getNotes()
    {
        // This is a read-only view, so notes added later still show through it.
        return Collections.unmodifiableList(notes);
    }
}
