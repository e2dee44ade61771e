package com.bridarix.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handler for getting automatic start arguments for the archiver.
 *
 */
public class ArchiveUtil {

	/**
	 * Cloud Manager location info for the archiver's main entry point
	 * 
	 */
	public static class ArchiveEndpoint {

		public final ArchiveSpec spec;
		public final int agentPort;

		/**
		 * Construct an endpoint spec for Cloud Manager
		 * @param spec Archive spec describing the endpoint
		 */
		public ArchiveEndpoint(ArchiveSpec spec) {
			this(spec, Agent.REGISTRATION_PORT);
		}

		/**
		 * Construct an endpoint spec for Cloud Manager
		 * @param spec Archive spec describing the endpoint
		 * @param agentPort port of the Cloud Manager host's agent
		 */
		public ArchiveEndpoint(ArchiveSpec spec, int agentPort) {
			this.spec = spec;
			this.agentPort = agentPort;
		}
	};

	/**
	 * Returns the {@code ArchiveSpec} of the archive whose history was most recently modified.
	 * Expects that all other {@code ArchiveSpec}s are of the same domain (EntryBroker) and database
	 * 
	 * @param domainUser user name of an known BridaRix agent
	 * @param domainPassword password of an known BridaRix agent
	 * @return the descriptor of the now authoritative backup, or {@code null} on failure
	 */
	public static ArchiveSpec findFirstToStart(Collection<ArchiveEndpoint> endpoints,
			String domainUser, String domainPassword) {
		return findFirstToStart(endpoints, domainUser, domainPassword, false);
	}

	/**
	 * Returns the {@code ArchiveSpec} of the archive whose history was most recently modified.
	 * Expects that all other {@code ArchiveSpec}s are of the same domain (EntryBroker) and database
	 * 
	 * @param domainUser user name of an known BridaRix agent
	 * @param domainPassword password of an known BridaRix agent
	 * @param forceMatch whether causal closure should be unenforced
	 * @return the descriptor of the now authoritative backup, or {@code null} on failure
	 */
	public static ArchiveSpec findFirstToStart(Collection<ArchiveEndpoint> endpoints,
			String domainUser, String domainPassword, boolean forceMatch) {

		Set<SpecContainer> containers = new HashSet<SpecContainer>();
		String dbName = null;

		for (ArchiveEndpoint endpoint : endpoints) {

			ArchiveSpec spec = endpoint.spec;

			if (dbName == null)
				dbName = spec.getDbName();
			else if (!dbName.equals(spec.getDbName()))
				throw new IllegalArgumentException("Multiple databases");

			/* Skip this spec if it will immediately initialize or overwrite */
			if (spec.initializeRequested() || spec.overwriteRequested()) {
				continue;
			}

			SecureSocketListener sl = new SecureSocketListener();
			try {
				sl.connect(spec.getAddress(), endpoint.agentPort);
				sl.secureSession("ProcessStart", domainUser, domainPassword);
				sl.send(generateRequestMessage(spec));

				Tag response = sl.getXmlMessage();
				sl.shutdown();

				if (response.isNamed("ArchiveHistory")) {
					/* Only if success, add as potential candidate for first choice */
					containers.add(new SpecContainer(spec, response));
				}
			} catch (IOException ioe) {
				sl.shutdown();
				continue;
			}
		}

		if (containers.isEmpty()) {
			throw new IllegalStateException("Failed to find any histories");
		}

		int mostRecentTime = -1;
		SpecContainer mostRecentContainer = null;
		Set<String> knownArchives = new HashSet<String>();

		for (SpecContainer container : containers) {
			try {
				int time = container.history.getIntAttribute("LastWrite");
				knownArchives.add(container.history.getAttribute("LocalArchive"));
				if (time > mostRecentTime) {
					mostRecentTime = time;
					mostRecentContainer = container;
				}
			} catch (XmlException xmle) {
				/* we've already checked for existence, assume still valid if none */
			}
		}

		if (mostRecentContainer == null) {
			throw new IllegalStateException("Failed to pick a most recent");
		}

		/*
		 * Check that most recent archive contains any other known archives in its history. This
		 * doesn't guarantee that there isn't some missing archive with a history that jumps around
		 * without first pausing prior to each switch. ProcessManager enforces
		 * second-manager-starts-prior-to-primary-halt check for each archive but not between.
		 * Unfortunately, allowing this in general may break links.
		 */
		for (Tag child : mostRecentContainer.history) {
			if (child.isNamed("OtherArchive")) {
				try {
					if (!knownArchives.contains(child.getAttribute("Archive"))
							&& child.getIntAttribute("EndTime") == 0 && !forceMatch) {

						throw new IllegalStateException("Failed on EndTime check");
					}
				} catch (XmlException xmle) {
					return (forceMatch) ? mostRecentContainer.spec : null;
				}
			}
		}

		if (mostRecentContainer.spec == null) {
			throw new IllegalStateException("Improbably, container was empty");
		} else {
			return mostRecentContainer.spec;
		}
	}

	private static Tag generateRequestMessage(ArchiveSpec spec) {
		Tag message = new Tag("Request");
		message.addAttribute("Service", "ProcessStart");
		message.addAttribute("Process", "archiveHistory");

		Tag option = message.addChild("Option");
		option.addAttribute("option", "--archive");
		option.addAttribute("value", spec.getArchiveDir());

		String chorusStr = spec.getDbName();
		if (spec.getEntryBroker() != null) {
			chorusStr += "@" + spec.getEntryBroker();
		}

		option = message.addChild("Option");
		option.addAttribute("option", "--chorus");
		option.addAttribute("value", chorusStr);

		for (Map.Entry<String, String> entry : spec.getOptions().entrySet()) {
			option = message.addChild("Option");
			option.addAttribute("option", entry.getKey());
			option.addAttribute("value", entry.getValue());
		}
		return message;
	}

	private static class SpecContainer {

		final ArchiveSpec spec;
		final Tag history;

		SpecContainer(ArchiveSpec spec, Tag history) {
			this.spec = spec;
			this.history = history;
		}
	}

}
