/**
 * State of an MD5 digest computation.
 */
public final class Md5State
{
	/** The current state of the algorithm.
	 *  state[0] = A, state[1] = B, state[2] = C, state[3] = D
	 */
	public int[] state;

	/** The current count of bytes that have been digested. */
	public long byteCount = 0;

	/** The bytes that are in the buffer waiting to be digested. */
	public byte[] buffer = new byte[64];

	/** Constructs a new state with the MD5 initial values. */
	public Md5State()
	{
		state = new int[4];
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	/** Constructs a new state with starting values for state, buffer, and byte count.
	 *  @param other Another state to initialize the new state with.
	 */
	public Md5State(final Md5State other)
	{
		// Fresh arrays are built and then filled, so the copy and the original can be advanced
		// independently.
		this();

		// buffer is 64 bytes, one MD5 block; byteCount is a long so counts beyond int range still
		// fit.
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = other.buffer[i];
		}
		for (int i = 0; i < state.length; i++)
		{
			state[i] = other.state[i];
		}
		byteCount = other.byteCount;
	}
}
