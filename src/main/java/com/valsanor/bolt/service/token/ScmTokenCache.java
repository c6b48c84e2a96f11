package com.valsanor.bolt.service.token;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Thread-safe token cache with per-key mint coalescing.
 *
 * <p>{@link #getOrMint} returns a cached value while it is still reusable (i.e.
 * it expires more than the configured refresh-buffer from now); otherwise the
 * supplied minter is invoked under a per-key lock, so concurrent callers for the
 * same key do not mint in parallel. Entries that are no longer valid are swept
 * at most once per eviction interval, at the start of {@link #getOrMint}.
 *
 * <p>Mint failures are counted per key. Once the configured number of
 * consecutive failures is reached, further calls within the mint backoff period
 * since the last failure do not invoke the minter and answer with the
 * still-valid cached value, or {@code null}. After the backoff period has
 * passed, the failure record is dropped and the next call mints again. A
 * successful mint clears the failure record.
 *
 * <p>A minted token whose expiry is not in the future is cached for the
 * configured {@code unknownExpiryTtl}.
 */
public class ScmTokenCache {

    /**
     * Durations are converted to millis once at construction. Duration.toMillis throws
     * ArithmeticException if a value overflows a long.
     */
    private final long refreshBufferMillis;
    private final long evictionIntervalMillis;
    private final long unknownExpiryTtlMillis;
    private final long mintBackoffMillis;
    /**
     * Backoff starts when the consecutive-failure count reaches this value. With 1 or less, the
     * first failure already blocks, but the first mint always runs because no record exists yet.
     */
    private final int failuresBeforeBackoff;

    /** Cached access token with an absolute expiry in epoch-millis. */
    public record Token(String value, long expiresAtMillis) {
        boolean hasValue() {
            return value != null && !value.isBlank();
        }

        boolean validAt(long nowMillis) {
            // The comparison is strict, so a token expiring exactly now is no longer valid.
            return hasValue() && expiresAtMillis > nowMillis;
        }

        boolean reusableAt(long nowMillis, long refreshBufferMillis) {
            if (!hasValue()) {
                return false;
            }
            long millisRemaining = expiresAtMillis - nowMillis;
            // Example: expiry 10,000 and buffer 2,000. At 8,000 the 2,000 ms remaining is not more
            // than the buffer, so the token is reminted. It stays valid as a fallback until
            // 10,000.
            return millisRemaining > refreshBufferMillis;
        }
    }

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, MintFailures> failedMints = new ConcurrentHashMap<>();
    /**
     * Lock entries are never removed, so a key always maps to the same monitor. Replacing it while
     * held would let a second thread lock a different object for the same key.
     */
    private final Map<String, Object> mintLocks = new ConcurrentHashMap<>();
    /**
     * Starting at 0 makes the first getOrMint run a sweep.
     */
    private final AtomicLong lastEvictionAt = new AtomicLong();

    public ScmTokenCache(Duration refreshBuffer, Duration evictionInterval, Duration unknownExpiryTtl,
                         Duration mintBackoff, int failuresBeforeBackoff) {
        // With a TTL no longer than the buffer, a token given that TTL would never be reusable.
        // Example: buffer 5 min and TTL 5 min leave 5 min, which is not more than 5 min, so every
        // call would remint.
        if (unknownExpiryTtl.compareTo(refreshBuffer) <= 0) {
            throw new IllegalArgumentException("unknownExpiryTtl (" + unknownExpiryTtl
                    + ") must be longer than the refresh buffer (" + refreshBuffer + ")");
        }
        this.refreshBufferMillis = refreshBuffer.toMillis();
        this.evictionIntervalMillis = evictionInterval.toMillis();
        this.unknownExpiryTtlMillis = unknownExpiryTtl.toMillis();
        this.mintBackoffMillis = mintBackoff.toMillis();
        this.failuresBeforeBackoff = failuresBeforeBackoff;
    }

    /**
     * Returns a reusable token bound to the key, minting one via {@code minter}
     * if needed. When minting fails or is backed off, the still-valid cached
     * value is returned if one exists, otherwise {@code null}.
     */
    public String getOrMint(String key, Supplier<Token> minter) {
        evictExpired();
        Token cached = tokens.get(key);
        // This lock-free fast path may see a stale entry; anything it does not return is rechecked
        // under the lock.
        if (cached != null && cached.reusableAt(System.currentTimeMillis(), refreshBufferMillis)) {
            return cached.value();
        }
        // Per-key coalescing: the first caller mints, concurrent callers wait and reuse its result.
        // synchronized is reentrant, so a minter that itself performs a cache read for the same key
        // does not deadlock.
        synchronized (mintLockFor(key)) {
            // The result is null when minting failed or was backed off and no valid token remains.
            return valueOf(mintUnderLock(key, minter));
        }
    }

    /** Double-checked re-read and the (possibly backed-off) mint, run under the key's mint lock. */
    private Token mintUnderLock(String key, Supplier<Token> minter) {
        long now = System.currentTimeMillis();
        Token cached = tokens.get(key);
        // A thread that waited on the lock picks up the token the previous holder minted.
        if (cached != null && cached.reusableAt(now, refreshBufferMillis)) {
            return cached;
        }
        if (mintIsBackedOff(key, now)) {
            // While backed off, a token inside its refresh buffer but not yet expired is still
            // served.
            return retainOrDrop(key, stillValidOrNull(cached, now));
        }
        // A minted token without a future expiry is cached for the unknown-expiry TTL.
        Token minted = mintedOrNull(minter.get(), now);
        // A null minter result or a blank token value counts as a failure.
        recordMintOutcome(key, minted, now);
        if (minted != null) {
            tokens.put(key, minted);
            return minted;
        }
        return retainOrDrop(key, stillValidOrNull(cached, now));
    }

    /**
     * The still-valid cached value when one exists, otherwise none: a dead token
     * is cleared from the cache rather than left for the next eviction sweep.
     */
    private Token retainOrDrop(String key, Token stillValid) {
        if (stillValid == null) {
            // Expired and blank tokens are both removed here.
            tokens.remove(key);
        }
        return stillValid;
    }

    private Object mintLockFor(String key) {
        // computeIfAbsent is atomic, so concurrent callers for one key get the same lock object.
        return mintLocks.computeIfAbsent(key, k -> new Object());
    }

    private static String valueOf(Token token) {
        return token == null ? null : token.value();
    }

    /**
     * Removes the cached token and the failure record of every key starting
     * with the given prefix. Each key is cleared under its mint lock, so a
     * concurrent {@link #getOrMint} for that key finishes its mint first.
     */
    public void evictByPrefix(String keyPrefix) {
        // The key set is the union of all three maps, so keys that only have a failure record or a
        // lock are cleared too.
        Set<String> keys = new HashSet<>(tokens.keySet());
        keys.addAll(mintLocks.keySet());
        keys.addAll(failedMints.keySet());
        for (String key : keys) {
            if (!key.startsWith(keyPrefix)) {
                continue;
            }
            synchronized (mintLockFor(key)) {
                tokens.remove(key);
                failedMints.remove(key);
            }
        }
    }

    /** Stores a token directly. */
    public void put(String key, Token token) {
        // This bypasses validation and leaves any failure record in place. A blank or expired
        // token stored here is never returned as reusable.
        tokens.put(key, token);
    }

    /** Current number of cached entries. */
    public int size() {
        return tokens.size();
    }

    /**
     * {@code null} when the minter produced no value; a token whose expiry is
     * not in the future is given the unknown-expiry TTL.
     */
    private Token mintedOrNull(Token minted, long now) {
        if (minted == null || !minted.hasValue()) {
            return null;
        }
        if (minted.expiresAtMillis() > now) {
            return minted;
        }
        // Example: now 1,000,000 and TTL 600,000 give an expiry of 1,600,000.
        return new Token(minted.value(), now + unknownExpiryTtlMillis);
    }

    /** Consecutive mint failures per key and the time of the last one. */
    private record MintFailures(int count, long lastFailureAt) {
    }

    /** True while a caller must not invoke the minter for the key. */
    private boolean mintIsBackedOff(String key, long now) {
        MintFailures failures = failedMints.get(key);
        if (failures == null) {
            return false;
        }
        // Any record older than the backoff is dropped, even below the threshold. With threshold 3
        // and backoff 60 s, failures at 0, 10 and 20 s block minting until 80 s.
        if (now - failures.lastFailureAt() >= mintBackoffMillis) {
            // The backoff period has passed since the last failure: drop the
            // record and let this caller mint again.
            failedMints.remove(key);
            return false;
        }
        // Inside the backoff window: block once the failure threshold is reached.
        return failures.count() >= failuresBeforeBackoff;
    }

    /** Clears the failure record on success; otherwise counts the failure. */
    private void recordMintOutcome(String key, Token minted, long now) {
        if (minted != null) {
            failedMints.remove(key);
        } else {
            MintFailures previous = failedMints.get(key);
            // This read-then-put is not atomic. failedMints is only changed under the key's mint
            // lock, which keeps the count consistent.
            int count = previous == null ? 1 : previous.count() + 1;
            failedMints.put(key, new MintFailures(count, now));
        }
    }

    /** The cached token when it is still valid at {@code now}, otherwise none. */
    private static Token stillValidOrNull(Token cached, long now) {
        return cached == null || !cached.validAt(now) ? null : cached;
    }

    /**
     * Sweeps entries that are no longer valid. The whole map is walked only
     * when the eviction interval has elapsed; the CAS on {@link #lastEvictionAt}
     * ensures a single concurrent sweeper.
     */
    private void evictExpired() {
        long now = System.currentTimeMillis();
        long lastRun = lastEvictionAt.get();
        // Example: with an interval of 30,000 and the last sweep at 100,000, the next sweep is due
        // at 130,000.
        boolean dueForSweep = now - lastRun >= evictionIntervalMillis;
        if (!dueForSweep) {
            return;
        }
        // Only one thread wins the CAS; the others skip the sweep.
        boolean wonTheSweep = lastEvictionAt.compareAndSet(lastRun, now);
        if (!wonTheSweep) {
            return;
        }
        // The sweep takes no mint locks and leaves failure records and lock entries alone.
        tokens.values().removeIf(token -> !token.validAt(now));
    }

    /** Reads an entry without evicting or refreshing it. */
    Token peek(String key) {
        return tokens.get(key);
    }

    /** Makes the next {@link #getOrMint} run an eviction sweep. */
    void forceEvictionDue() {
        // Setting 0 makes the next check due whenever the current time is at least the interval.
        lastEvictionAt.set(0L);
    }
}
