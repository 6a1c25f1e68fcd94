/*
 * Computes parity shards for up to 16 equal-length data shards and rebuilds missing data shards
 * from any k surviving shards, using arithmetic in GF(256). Static tables built once give
 * exponents, logarithms and all products. A generator matrix for each (k, r) pair is derived from
 * a Vandermonde matrix and cached. Encoding forms each parity shard as a linear combination of the
 * data shards. Recovery inverts the generator rows of the shards that arrived and applies those
 * rows to them.
 */
package ro.renvarex.qrsend.transport.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Systematic GF(256) Reed-Solomon erasure codec for byte shards. */
public final class ReedSolomon {
    /**
     * The table is doubled so that LOG[a] + LOG[b], at most 508, indexes it without a modulo 255.
     */
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    private static final byte[][] MUL = new byte[256][256];
    private static final Map<Integer, byte[][]> GENERATORS = new HashMap<>();
    static {
        int x = 1;
        // These are powers of 2 reduced by the polynomial 0x11d. Each nonzero byte appears once
        // among the 255 powers, which is why LOG can serve as their inverse.
        for (int i = 0; i < 255; i++) { EXP[i] = x; LOG[x] = i; x <<= 1; if ((x & 0x100) != 0) x ^= 0x11d; }
        for (int i = 255; i < EXP.length; i++) EXP[i] = EXP[i - 255];
        // Row and column 0 keep their default zero, which matches multiplication by zero.
        for (int a = 1; a < 256; a++) for (int b = 1; b < 256; b++) MUL[a][b] = (byte) EXP[LOG[a] + LOG[b]];
    }
    private ReedSolomon() {}
    private static int multiply(int a, int b) { return MUL[a][b] & 0xff; }
    private static void validateCounts(int k, int r) {
        if (k < 1 || k > 16 || r < 1 || r > 8) throw new IllegalArgumentException("RS counts exceed K16/R8");
    }
    private static synchronized byte[][] generator(int k, int r) {
        validateCounts(k, r);
        // The key is unique per pair because r never exceeds 8; for example, k 4 and r 2 give 66.
        int sharedKey = k * 16 + r;
        byte[][] shared = GENERATORS.get(sharedKey);
        if (shared != null) return shared;
        int total = k + r;
        byte[][] vand = new byte[total][k];
        for (int row = 0; row < total; row++) {
            int value = 1;
            for (int col = 0; col < k; col++) {
                vand[row][col] = (byte) value;
                // Row r holds the powers of r, so row 0 is 1 followed by zeros. The evaluation
                // points 0 to k+r-1 are distinct, so any k rows are invertible.
                value = multiply(value, row);
            }
        }
        byte[][] top = new byte[k][k];
        for (int i = 0; i < k; i++) top[i] = vand[i].clone();
        // Multiplying by the inverse of the top k rows turns those rows into the identity, so data
        // shards pass through unchanged and rows k onward give the parity. Any k rows stay
        // invertible after this step.
        byte[][] inverse = invert(top);
        byte[][] result = new byte[total][k];
        for (int row = 0; row < total; row++) for (int col = 0; col < k; col++) {
            int sum = 0;
            for (int t = 0; t < k; t++) sum ^= multiply(vand[row][t] & 0xff, inverse[t][col] & 0xff);
            result[row][col] = (byte) sum;
        }
        // Cached matrices are shared between callers and must not be modified.
        GENERATORS.put(sharedKey, result);
        return result;
    }
    private static byte[][] invert(byte[][] input) {
        // Uses Gauss-Jordan elimination on the matrix joined with the identity: once the left half
        // is reduced to the identity, the right half holds the inverse.
        int n = input.length; byte[][] a = new byte[n][n * 2];
        for (int row = 0; row < n; row++) { System.arraycopy(input[row], 0, a[row], 0, n); a[row][n + row] = 1; }
        for (int col = 0; col < n; col++) {
            int pivot = col; while (pivot < n && a[pivot][col] == 0) pivot++;
            if (pivot == n) throw new IllegalArgumentException("Singular RS matrix");
            byte[] tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp;
            // The inverse of a nonzero element is 2 raised to 255 minus its logarithm.
            int inv = EXP[255 - LOG[a[col][col] & 0xff]];
            for (int i = 0; i < a[col].length; i++) a[col][i] = (byte) multiply(a[col][i] & 0xff, inv);
            for (int row = 0; row < n; row++) if (row != col) {
                int factor = a[row][col] & 0xff;
                // Addition and subtraction are both XOR in this field, so one XOR clears the
                // entry.
                if (factor != 0) for (int i = 0; i < a[row].length; i++) a[row][i] ^= MUL[factor][a[col][i] & 0xff];
            }
        }
        byte[][] result = new byte[n][n];
        for (int row = 0; row < n; row++) System.arraycopy(a[row], n, result[row], 0, n);
        return result;
    }
    /**
     * Each output byte is the XOR of coefficient times shard byte over all shards, with zero
     * coefficients skipped. Every shard used must be non-null and at least length bytes long.
     */
    private static byte[] combine(byte[] coefficients, byte[][] shards, int length) {
        byte[] output = new byte[length];
        for (int s = 0; s < shards.length; s++) {
            int coefficient = coefficients[s] & 0xff;
            if (coefficient == 0) continue;
            byte[] mul = MUL[coefficient]; byte[] shard = shards[s];
            for (int i = 0; i < length; i++) output[i] ^= mul[shard[i] & 0xff];
        }
        return output;
    }
    private static int validatePresent(byte[][] shards, int expectedCount) {
        if (shards == null || shards.length != expectedCount) throw new IllegalArgumentException("Wrong shard array length");
        int length = -1;
        for (byte[] shard : shards) if (shard != null) {
            // Null entries mark missing shards and are skipped. Present shards must be 1 to 1024
            // bytes long and all the same length, which is returned.
            if (shard.length < 1 || shard.length > 1024 || length != -1 && length != shard.length)
                throw new IllegalArgumentException("Invalid or inconsistent shard length");
            length = shard.length;
        }
        if (length < 0) throw new IllegalArgumentException("No shards supplied");
        return length;
    }
    public static byte[][] encodeParity(byte[][] data, int parityCount) {
        int k = data == null ? 0 : data.length; validateCounts(k, parityCount); int length = validatePresent(data, k);
        for (byte[] shard : data) if (shard == null) throw new IllegalArgumentException("Missing encoder data");
        byte[][] generator = generator(k, parityCount); byte[][] parity = new byte[parityCount][];
        for (int i = 0; i < parityCount; i++) parity[i] = combine(generator[k + i], data, length);
        return parity;
    }
    public static byte[] encodeParityShard(byte[][] data, int parityCount, int parityIndex) {
        int k = data == null ? 0 : data.length; validateCounts(k, parityCount);
        if (parityIndex < 0 || parityIndex >= parityCount) throw new IllegalArgumentException("Parity index out of range");
        int length = validatePresent(data, k);
        for (byte[] shard : data) if (shard == null) throw new IllegalArgumentException("Missing encoder data");
        return combine(generator(k, parityCount)[k + parityIndex], data, length);
    }
    public static byte[][] recoverData(byte[][] shards, int k, int parityCount) {
        validateCounts(k, parityCount); int length = validatePresent(shards, k + parityCount);
        int present = 0; for (byte[] shard : shards) if (shard != null) present++;
        if (present < k) throw new IllegalArgumentException("Not enough shards to recover data");
        byte[][] generator = generator(k, parityCount); byte[][] rows = new byte[k][]; byte[][] inputs = new byte[k][];
        int chosen = 0;
        // Takes the first k present shards in index order; for example, with k 3, r 2 and shard 1
        // missing, it uses shards 0, 2 and 3.
        for (int i = 0; i < shards.length && chosen < k; i++) if (shards[i] != null) {
            rows[chosen] = generator[i].clone(); inputs[chosen] = shards[i]; chosen++;
        }
        byte[][] inverse = invert(rows); byte[][] result = new byte[k][];
        // Present data shards are copied as they are. A missing data shard i is rebuilt by
        // applying row i of the inverse to the chosen shards.
        for (int i = 0; i < k; i++) result[i] = shards[i] != null ? Arrays.copyOf(shards[i], length) : combine(inverse[i], inputs, length);
        return result;
    }
}
