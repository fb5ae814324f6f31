/*
 * Inclusive run of chunk indexes, start through end, owned by a session.
 */
package com.torvotia.icam;

final class ChunkRange {
    final TransferSession owner;
	int start, end;

	ChunkRange(TransferSession session) {
        owner = session;
		start = 0;
		end = 0;
	}
}
