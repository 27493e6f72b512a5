/*
 * Builds and holds a sorted set of SSL/TLS protocol versions from caller-supplied names, and keeps
 * process-wide default, client and server lists. Names pass through buildVersions: normalizeNames
 * expands aliases, rejects null or unknown names and may drop SSL30, then namesToVersions applies
 * the ConstraintSettings policy and maps each name to a ProtocolVersion. The constructor sorts the
 * versions in ascending order and records the ends, and floorProtocol depends on that order when
 * it scans. The static initializer fills the string table and debug handle before it builds the
 * shared lists, because building a list reads both.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

final class ProtocolList {
	
	/**
	 * Sorted ascending by the constructor. getProtocols returns this same list, so a caller that
	 * changes it changes this object.
	 */
	private final ArrayList<ProtocolVersion> protocols;
	private String[] names;
	final ProtocolVersion minimum;
	final ProtocolVersion maximum;
	/**
	 * Set to the same element as minimum in both constructor branches.
	 */
	final ProtocolVersion lowest;
	private static ProtocolList defaultProtocols;
	private static ProtocolList clientProtocols;
	private static ProtocolList serverProtocols;
	static final Debug debug;
	private static final String[] strings;
	
	ProtocolList(String[] protocolNames, boolean allVersions) {
		this(buildVersions(protocolNames, allVersions));
	}
	
	ProtocolList(String[] protocolNames) {
		this(buildVersions(protocolNames, true));
	}
	
	/**
	 * Keeps the given list itself and sorts it in place, so the caller's list is reordered. A list
	 * holding only HELLO is rejected, and an empty list sets minimum, maximum and lowest to NONE.
	 */
	ProtocolList(ArrayList<ProtocolVersion> versions) {
		this.protocols = versions;
		if (this.protocols.size() == 1 && this.protocols.contains(ProtocolVersion.HELLO)) {
			throw new IllegalArgumentException(strings[16]);
		} else {
			if (this.protocols.size() != 0) {
				Collections.sort(this.protocols);
				this.minimum = this.protocols.get(0);
				this.maximum = this.protocols.get(this.protocols.size() - 1);
				this.lowest = this.protocols.get(0);
			} else {
				this.minimum = ProtocolVersion.NONE;
				this.maximum = ProtocolVersion.NONE;
				this.lowest = ProtocolVersion.NONE;
			}
			
		}
	}
	
	private static ArrayList<String> normalizeNames(String[] protocolNames, boolean allVersions) {
		ArrayList result = new ArrayList();
		boolean expandAll = false;
		// The first pass only checks for null entries and looks for an expanding alias. No name is
		// added until the second pass.
		for (int index = 0; index < protocolNames.length; ++index) {
			String name = protocolNames[index];
			if (name == null) {
				throw new IllegalArgumentException(strings[5]);
			}
			if (name.equalsIgnoreCase(strings[3])) {
				expandAll = true;
			}
			if ((name.equalsIgnoreCase(strings[4]) || name.equalsIgnoreCase(strings[7]) || name
				.equalsIgnoreCase(strings[2]))
				&& IBMJSSEProvider2.expandAliases) {
				expandAll = true;
			}
		}
		// Expansion adds SSL30 through TLS12 when allVersions is set, and otherwise only SSL30 and
		// TLS10. Explicit names from the second pass are still added on top. The constructor sorts
		// the result later, so the order of adding does not matter.
		if (expandAll) {
			if (allVersions) {
				if (!result.contains(ProtocolVersion.SSL30.name)) {
					result.add(ProtocolVersion.SSL30.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS10.name)) {
					result.add(ProtocolVersion.TLS10.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS11.name)) {
					result.add(ProtocolVersion.TLS11.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS12.name)) {
					result.add(ProtocolVersion.TLS12.name);
				}
			} else {
				if (!result.contains(ProtocolVersion.SSL30.name)) {
					result.add(ProtocolVersion.SSL30.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS10.name)) {
					result.add(ProtocolVersion.TLS10.name);
				}
			}
		}
		// Each recognised version name is kept, each alias adds the versions it stands for, and
		// any other name fails the whole call.
		for (int index = 0; index < protocolNames.length; ++index) {
			String name = protocolNames[index];
			if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name)
				|| name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
				|| name.equalsIgnoreCase(ProtocolVersion.TLS11.name)
				|| name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
				if (!result.contains(name)) {
					result.add(name);
				}
			} else if (name.equalsIgnoreCase(strings[0])) {
				if (!result.contains(ProtocolVersion.TLS10.name)) {
					result.add(ProtocolVersion.TLS10.name);
				}
			} else if (name.equalsIgnoreCase(strings[7])) {
				if (!result.contains(ProtocolVersion.SSL30.name)) {
					result.add(ProtocolVersion.SSL30.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS10.name)) {
					result.add(ProtocolVersion.TLS10.name);
				}
			} else if (name.equalsIgnoreCase(strings[2])) {
				if (!result.contains(ProtocolVersion.SSL30.name)) {
					result.add(ProtocolVersion.SSL30.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS10.name)) {
					result.add(ProtocolVersion.TLS10.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS11.name)) {
					result.add(ProtocolVersion.TLS11.name);
				}
				
				if (!result.contains(ProtocolVersion.TLS12.name)) {
					result.add(ProtocolVersion.TLS12.name);
				}
			} else {
				// This name adds nothing directly, because its effect was applied by the expansion
				// step above.
				if (!name.equalsIgnoreCase(strings[3])) {
					throw new IllegalArgumentException(name + strings[1]);
				}
			}
		}
		// Example: with disableSSLv3 set, the names SSL30 and TLS10 leave only TLS10, while SSL30
		// alone leaves an empty list and throws.
		if (result.contains(ProtocolVersion.SSL30.name) && IBMJSSEProvider2.disableSSLv3) {
			if (debug != null && Debug.isOn(strings[6])) {
				System.out.println(strings[9]);
			}
			boolean removed = result.remove(ProtocolVersion.SSL30.name);
			if (result.size() == 0 && removed) {
				throw new IllegalArgumentException(strings[8]);
			}
		}
		return result;
	}
	
	private static ArrayList<ProtocolVersion> namesToVersions(ArrayList<String> protocolNames) {
		ArrayList result = new ArrayList();
		for (int index = 0; index < protocolNames.size(); ++index) {
			String name = protocolNames.get(index);
			if (name == null) {
				throw new IllegalArgumentException(strings[12]);
			}
			// The policy checks run in a fixed order and the first that applies wins: tlsV1Only
			// allows only TLS10, a nonzero tlsV12Level or protocolMode 1 allows only TLS12, and
			// protocolMode 2 allows TLS10 to TLS12. A single disallowed name rejects the whole
			// list.
			if (ConstraintSettings.tlsV1Only()) {
				if (!name.equals(ProtocolVersion.TLS10.name)) {
					throw new IllegalArgumentException(strings[11]);
				}
			} else if (ConstraintSettings.tlsV12Level() != 0) {
				if (!name.equals(ProtocolVersion.TLS12.name)) {
					throw new IllegalArgumentException(strings[14]);
				}
			} else if (ConstraintSettings.protocolMode() == 1) {
				if (!name.equals(ProtocolVersion.TLS12.name)) {
					throw new IllegalArgumentException(strings[13]);
				}
			} else if (ConstraintSettings.protocolMode() == 2
				&& !name.equals(ProtocolVersion.TLS10.name)
				&& !name.equals(ProtocolVersion.TLS11.name)
				&& !name.equals(ProtocolVersion.TLS12.name)) {
				throw new IllegalArgumentException(strings[10]);
			}
			// Even when the policy allows a name, it must still be one of the four known version
			// names.
			if (!name.equalsIgnoreCase(ProtocolVersion.SSL30.name)
				&& !name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
				&& !name.equalsIgnoreCase(ProtocolVersion.TLS11.name)
				&& !name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
				throw new IllegalArgumentException(name + strings[1]);
			}
			if (!result.contains(name)) {
				result.add(ProtocolVersion.valueOf(name));
			}
		}
		return result;
	}
	
	private static ArrayList<ProtocolVersion> buildVersions(String[] protocolNames, boolean allVersions) {
		// A null array is rejected here, before normalizeNames would dereference it.
		if (protocolNames == null) {
			throw new IllegalArgumentException(strings[15]);
		}
		ArrayList normalized = normalizeNames(protocolNames, allVersions);
		return namesToVersions(normalized);
	}
	
	boolean contains(ProtocolVersion version) {
		// HELLO is never reported as enabled, even if the list holds it.
		if (version == ProtocolVersion.HELLO) {
			return false;
		}
		return this.protocols.contains(version);
	}
	
	Collection<ProtocolVersion> getProtocols() {
		return this.protocols;
	}
	
	/**
	 * Returns the highest listed version whose number does not exceed the given one, or null if
	 * every listed version is higher or the list is empty. Example: for the list TLS10, TLS12 and
	 * the request TLS11, the scan takes TLS10 and stops at TLS12. The early break is correct only
	 * because the list is sorted.
	 */
	ProtocolVersion floorProtocol(ProtocolVersion version) {
		ProtocolVersion floor = null;
		Iterator iterator = this.protocols.iterator();
		while (iterator.hasNext()) {
			ProtocolVersion candidate = (ProtocolVersion) iterator.next();
			if (candidate.version <= version.version) {
				floor = candidate;
			} else {
				break;
			}
		}
		return floor;
	}
	
	/**
	 * Builds a fresh array on each call, lowest version first because of the sort. A version whose
	 * number matches none of the four cases adds no name.
	 */
	synchronized String[] getNames() {
		Vector result = new Vector();
		int count = 0;
		for (Iterator iterator = this.protocols.iterator(); iterator.hasNext(); ++count) {
			switch (((ProtocolVersion) iterator.next()).version) {
				case 768:
					result.add(ProtocolVersion.SSL30.name);
					break;
				case 769:
					result.add(ProtocolVersion.TLS10.name);
					break;
				case 770:
					result.add(ProtocolVersion.TLS11.name);
					break;
				case 771:
					result.add(ProtocolVersion.TLS12.name);
			}
		}
		return (String[]) result.toArray(new String[0]);
	}
	
	@Override
	public String toString() {
		return this.protocols.toString();
	}
	
	static ProtocolList select(boolean serverMode) {
		if (serverMode) {
			return serverProtocols;
		}
		return clientProtocols;
	}
	
	/**
	 * Compares both ways with containsAll, so the check ignores order and matches the client list
	 * or the server list.
	 */
	static boolean matchesDefault(ProtocolList list) {
		return (list.protocols.containsAll(clientProtocols.protocols) && clientProtocols.protocols
			.containsAll(list.protocols))
			|| (list.protocols.containsAll(serverProtocols.protocols) && serverProtocols.protocols
				.containsAll(list.protocols));
	}
	
	static ProtocolList getDefault() {
		
		return defaultProtocols;
	}
	
	// First decoding stage: strings shorter than two characters get their first char masked.
	private static char[] xorToChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 0) {
			return chars;
		}
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x42;
		return chars;
	}
	
	// Second decoding stage: every char is masked with a five-byte repeating key.
	private static String charsToString(char[] chars) {
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 96;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 66;
					break;
			}
			chars[index] = ((char) (chars[index] ^ key));
			index++;
		}
		return new String(chars).intern();
	}
	
	static {
		
		// The table is filled and debug is set before any list is built, because normalizeNames
		// and namesToVersions read strings and debug during construction.
		String[] decoded = new String[17];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = charsToString(xorToChars(""));
		}
		strings = decoded;
		debug = Debug.getInstance(charsToString(xorToChars("")));
		// The branches follow the same policy order as namesToVersions, so each shared list
		// contains only names that pass its checks.
		if (ConstraintSettings.tlsV1Only()) {
			defaultProtocols = new ProtocolList(
				new String[] {ProtocolVersion.TLS10.name});
			serverProtocols = new ProtocolList(new String[] {ProtocolVersion.TLS10.name});
			// Passing false changes only how an expanding alias widens, so these explicit names
			// give the same versions as with true.
			clientProtocols = new ProtocolList(
				new String[] {ProtocolVersion.TLS10.name}, false);
		} else if (ConstraintSettings.protocolMode() == 1 || ConstraintSettings.tlsV12Level() != 0) {
			defaultProtocols = new ProtocolList(new String[] {ProtocolVersion.TLS12.name});
			serverProtocols = new ProtocolList(new String[] {ProtocolVersion.TLS12.name});
			clientProtocols = new ProtocolList(
				new String[] {ProtocolVersion.TLS12.name}, false);
		} else if (ConstraintSettings.protocolMode() == 2) {
			defaultProtocols = new ProtocolList(
				new String[] {ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name,
					ProtocolVersion.TLS12.name});
			serverProtocols = new ProtocolList(
				new String[] {ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name,
					ProtocolVersion.TLS12.name});
			clientProtocols = new ProtocolList(
				new String[] {ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name,
					ProtocolVersion.TLS12.name}, false);
		} else {
			defaultProtocols = new ProtocolList(
				new String[] {ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name,
					ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
			// In this branch the server list is the same object as the default list.
			serverProtocols = defaultProtocols;
			// If disableSSLv3 is set, normalizeNames drops SSL30 here, so the client list holds
			// only TLS10, and SSL30 is also removed from the default list.
			clientProtocols = new ProtocolList(
				new String[] {ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name}, false);
		}
	}
}
