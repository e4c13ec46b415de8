/**
 * One pooled entry of a KeyedEntryTable: a screen state in stateTable or an actor in
 * actionQueue. key selects the handler that GameScreen.computeFlags runs for it each tick.
 */
public class CacheEntry
{
	// pool: handler key, bucket, pool flags (bit 1 retainable, bit 2 freed by removeUnused)
	public int			key, bucket, poolFlags;

	public CacheEntry	next;

	// position in pixels and in 16.16 fixed point, motion in 16.16
	public int			posX, posY, posZ, xFixed, yFixed, zFixed;

	public int			velX, velY, velZ, accX, accY, accZ;

	// script: sprite kind, script state, its position and the parts drawn
	public int			kind, action, linkIndex, scriptPos, waitTimer, events;

	public int			frame, partMid, partBottom, animIndex;

	// combat
	public int			holdType, facing, input, prevInput, health, lastHealth, group;

	public int			attack, actionIndex, stateFlags, stateTimer, recoverTimer, flags, ownerIndex;

	// attack box and body box
	public int			hitX, hitWidth, hitY, hitHeight, hitZ, hitDepth;

	public int			bodyX, bodyWidth, bodyY, bodyHeight, bodyZ, bodyDepth;

	// links: held weapon, grab partner, last attacker
	public CacheEntry	held, attached, lastHitBy;

	// generic counters of screens and actors
	public int			state, aux, param, delay;

	public boolean		redraw;

	// controller entries
	public int			controlFlags, phaseTicks, idleTicks;

	public int			timer, waitStep, restY, cursor;

	/**
	 * Back to the state of a new entry: every field 0, null or false.
	 */
	public void reset()
	{
		key = bucket = poolFlags = 0;
		next = held = attached = lastHitBy = null;
		posX = posY = posZ = xFixed = yFixed = zFixed = 0;
		velX = velY = velZ = accX = accY = accZ = 0;
		kind = action = linkIndex = scriptPos = waitTimer = events = 0;
		frame = partMid = partBottom = animIndex = 0;
		holdType = facing = input = prevInput = health = lastHealth = group = 0;
		attack = actionIndex = stateFlags = stateTimer = recoverTimer = flags = ownerIndex = 0;
		hitX = hitWidth = hitY = hitHeight = hitZ = hitDepth = 0;
		bodyX = bodyWidth = bodyY = bodyHeight = bodyZ = bodyDepth = 0;
		state = aux = param = delay = 0;
		redraw = false;
		controlFlags = phaseTicks = idleTicks = 0;
		timer = waitStep = restY = cursor = 0;
	}
}
