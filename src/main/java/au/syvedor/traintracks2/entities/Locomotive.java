/*
 * Runs a train built from TrackPiece cars linked through next and prev, led by one active
 * locomotive. updateChain walks both directions from the leader, records the car ids, finds the
 * two end cars and locks them, and deactivates any other locomotive in the chain so that it hands
 * rotation requests back to the leader. Speeds are given as a fraction, scaled by speedFactor and
 * pushed to every car. updateSpeed picks the target from the end cars' connections, signals and
 * timers; act moves the whole chain only when both ends report a connection, then eases the speed
 * and drives sound, smoke and the cone light. loadProperties has to run before the train moves,
 * because speedFactor and the smoke offset come from it, and updateChain before act or
 * updateSpeed, because the end cars are null until then.
 */
package au.syvedor.traintracks2.entities;

import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.signals.SignalPiece;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenConfig;

import box2dLight.ConeLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class Locomotive extends TrackPiece {

    /**
     * hasSmoke and smoothSpeed come from loadProperties; isSpecial is set only in the constructor,
     * for the name lo23 in any letter case, and selects the electric sound path.
     */
    private boolean smoothSpeed, hasSmoke, isSpecial = false;
    /**
     * speedFactor stays 0 until loadProperties runs; cachedSpeed uses -1 to mean not yet computed.
     */
    private float speedFactor, cachedSpeed = -1;
    /**
     * Added to 20 in getSoundType for smoking locomotives.
     */
    private int whistleCode;
    /**
     * Filled by updateChain: headCar is the last car reached through next, tailCar the last
     * reached through prev, and leaderCar the active locomotive that owns this one.
     */
    private TrackPiece headCar, tailCar, leaderCar;
    /**
     * Type ids of every car found by updateChain, excluding this locomotive's own id unless the
     * chain loops back to it.
     */
    private Array<Integer> occupiedIds = new Array<Integer>();
    private boolean blocked = false;
    /**
     * Zero means the timer has not started yet; whistleTimer is shared by emitSteamPuff and
     * emitSteamCloud, but act calls only one of them for a given locomotive.
     */
    private long smokeTimer = 0, whistleTimer = 0;
    /**
     * Allocated only in loadProperties when hasSmoke is true, which is also the only case where
     * emitSmoke runs.
     */
    private Vector2 offset;
    private float smokeOffsetX = 0;
    private ConeLight effect;
    public boolean selected = false;
    /**
     * waitCounter above 0 is a budget reduced by speed in updateSpeed; -1 holds the train stopped,
     * and -2 marks a hold that has expired.
     */
    public int lookAhead = 0, waitCounter = 0;
    /**
     * Both timers are in seconds and count down by the delta passed to updateSpeed.
     */
    public float blockedTimer = 0f, resumeTimer = 0f;
    /**
     * Port types that make an end car wait in updateSpeed.
     */
    private ArrayList<Integer> stopSignalIds = new ArrayList<Integer>(Arrays.asList(20, 21));
    /**
     * The last marker delay applied by applyTrackEffect, used to ignore the same marker twice in a
     * row.
     */
    private int lastTrackType = 0;
    /**
     * Starts at 1; applyTrackEffect halves it or doubles it with a cap of 1, so it stays in (0,
     * 1].
     */
    private float speedMultiplier = 1f;
    public boolean active = true;
    public boolean overlapBlocked = false;
    /**
     * Bars drawn by drawSpeedBar; setSelected recolours the red one blue while the locomotive is
     * selected.
     */
    NinePatch redSpeedBar = new NinePatch(GameManager.getInstance().getTexture("speedbar"), 0, 0, 0, 0);
    NinePatch blackSpeedBar = new NinePatch(GameManager.getInstance().getTexture("speedbar2"), 0, 0, 0, 0);

    private Vector2 barOffset, targetPosition;
    private float targetSpeed;

    public Locomotive(au.syvedor.traintracks2.ui.GameScreen screen, int typeId, float x, float y, TextureRegion region, String name,
            float bodyRadius) {
        super(screen, typeId, x, y, region, name, bodyRadius);
        redSpeedBar.setColor(Color.RED);
        blackSpeedBar.setColor(Color.BLACK);
        // Puts the bar above the sprite's centre; a 64 by 32 region gives an offset of (32, 51).
        barOffset = new Vector2((float) ((float) region.getRegionWidth() * (float) 0.5),
                (float) ((float) ((float) region.getRegionHeight() * (float) 0.5) + (float) 35.0));
        targetPosition = new Vector2(0, 0);
        if (name.equalsIgnoreCase("lo23")) {
            isSpecial = true;
        }
        this.targetSpeed = 0f;
    }

    /**
     * Throttles diesel sound updates: the gap shrinks as speed grows, so at speed 2 an update is
     * allowed once more than 50 ms have passed.
     */
    private void emitSteamPuff() {
        long millis = TimeUtils.millis();
        float interval = (float) 100.0; // Defines base milliseconds between updates
        boolean shouldUpdate;
        if (whistleTimer == 0) {
            // First call, always update
            whistleTimer = millis;
            shouldUpdate = true;
        } else if (millis - whistleTimer > interval / (this.speed)) {
            whistleTimer = millis;
            shouldUpdate = true;
        } else {
            shouldUpdate = false;
        }

        // The sound is given the speed as a fraction of speedFactor.
        if (shouldUpdate) {
            ((GameScreen) board).updateDieselSound(getTypeId(), this.speed / speedFactor);
        }
    }

    /**
     * Same throttle as emitSteamPuff with a 400 ms base, feeding the electric sound.
     */
    private void emitSteamCloud() {
        long millis = TimeUtils.millis();
        float interval = (float) 400.0; // Defines base milliseconds between updates
        boolean shouldUpdate;
        if (whistleTimer == 0) {
            // First call, always update
            whistleTimer = millis;
            shouldUpdate = true;
        } else if (millis - whistleTimer > interval / (this.speed)) {
            whistleTimer = millis;
            shouldUpdate = true;
        } else {
            shouldUpdate = false;
        }
        if (shouldUpdate) {
            ((GameScreen) board).updateElectricSound(getTypeId(), this.speed / speedFactor);
        }
    }

    /**
     * Updates the steam sound and spawns a puff at most once per 400 / speed ms, so at speed 4 a
     * puff is due after 100 ms.
     */
    private void emitSmoke() {
        long millis = TimeUtils.millis();
        float interval = (float) 400.0; // Defines base milliseconds between smoke puffs
        boolean shouldUpdate;
        if (smokeTimer == 0) { // If the timer has not been initialized, update.
            smokeTimer = millis; // Set timer to now
            shouldUpdate = true;
        } else if (millis - smokeTimer > interval / (this.speed)) { // More smoke when the trains are fast
            smokeTimer = millis;
            shouldUpdate = true;
        } else {
            shouldUpdate = false;
        }
        if (shouldUpdate) {
            ((GameScreen) board).updateSteamSound(getTypeId(), this.speed, speedFactor);
            // Points from the left end towards the right end and shortens that vector to
            // smokeOffsetX, so the puff appears that far from the left end along the car.
            this.offset.set(right.x - left.x, right.y - left.y);
            this.offset = this.offset.setLength(smokeOffsetX);
            ((GameScreen) board).spawnSmoke(left.getX() + offset.x, left.getY() + offset.y, getZIndex() + 1);
        }
    }

    /**
     * The light is turned off while the locomotive awaits removal; otherwise, for an active
     * locomotive with a light, it is switched on and placed at the leading end, facing the
     * sprite's rotation.
     */
    private void updateSmokeEffect() {
        if (pendingRemoval) {
            this.setSmokeActive(false);
        } else {
            if (effect == null)
                return;
            if (active) {
                this.setSmokeActive(true);
                updateTargetPosition();
                this.effect.setPosition(targetPosition);
                this.effect.setDirection(this.getRotation());
            }
        }
    }

    /**
     * Sets the facing from previewRotation against the first car after this one, or the one before
     * it when there is no next car.
     */
    private void refreshHeadPosition() {
        TrackPiece frontCar = getNext() != null ? getNext() : getPrev();
        setDirection(previewRotation(frontCar, getMarker(), true));

    }

    /**
     * Smoking locomotives return 20 plus whistleCode, so whistle 3 gives 23; special ones return 2
     * and all others 0.
     */
    public int getSoundType() {
        if (hasSmoke)
            return 20 + whistleCode;
        else if (isSpecial)
            return 2;
        else
            return 0;
    }

    public TrackPiece getHeadCar() {
        return headCar;
    }

    @Override
    public int getSubtype() {
        return 0;
    }

    /**
     * Only the first call computes the value; later calls return it whatever compensation they
     * pass, so 0.5 with a factor of 5 yields 2.5 forever after.
     */
    public float getCachedSpeed(float compensation) {
        if (cachedSpeed == -1) {
            cachedSpeed = compensation * speedFactor;
        }
        return cachedSpeed;
    }

    /**
     * With speedFactor 5, a stored speed of 2.5 gives 50.
     */
    public float getSpeedPercent() {
        return (this.speed / speedFactor) * 100;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Each velocity component is compared with 1, so slow drift still counts as stopped.
     */
    public boolean isStopped() {
        return this.body.getAngularVelocity() <= 1 && this.body.getLinearVelocity().x <= 1
                && this.body.getLinearVelocity().y <= 1;
    }

    public boolean hasSmoke() {
        return this.hasSmoke;
    }

    /** Returns true if the marker contains the front end point of this locomotive. */
    public boolean applyTrackEffect(SignalPiece point) {
        // Only the front end point, cut to whole pixels, is tested against the marker.
        if (point.containsPoint((int) this.right.getX(), (int) this.right.getY())) {
            if (point.getDelay() == lastTrackType)
                return true; // a marker type only takes effect once in a row
            // Delay 1 halves the multiplier, 2 doubles it, 3 and 4 dispatch messages, and 5 and 10
            // start a timed stop; any other delay is only recorded.
            switch (point.getDelay()) {
                case 1:
                    // From 1.0 one marker gives 0.5, a second different marker in between is
                    // needed before the next halving to 0.25.
                    this.speedMultiplier *= 0.5;
                    break;
                case 2:
                    // Doubling 0.25 gives 0.5, while doubling 0.5 or 1.0 stops at 1.0.
                    this.speedMultiplier *= 2.0;
                    if (this.speedMultiplier >= 1.0) {
                        this.speedMultiplier = 1.0f;
                    }
                    break; // 2x speed
                case 3:
                    MessageManager.getInstance().dispatchMessage(301);
                    break;
                case 4:
                    MessageManager.getInstance().dispatchMessage(302, "" + getSoundType());
                    break;
                case 5:
                    // waitCounter -1 makes updateSpeed hold the train at zero until blockedTimer
                    // runs out and sets it to -2.
                    this.blockedTimer = 5.0f;
                    this.waitCounter = -1;
                    break;
                case 10:
                    this.blockedTimer = 10.0f;
                    this.waitCounter = -1;
                    break;
            }
            // Recording the delay makes repeats of this marker return early until resetTypeCode or
            // another marker clears it.
            lastTrackType = point.getDelay();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void shiftAcross(float scl) {
        // Only one neighbour moves with this locomotive: the next car if it is the last one that
        // way, else the previous car under the same rule.
        this.slideAcross(scl);
        // only a neighbouring car at the end of the chain is nudged along
        if (this.getNext() != null && this.getNext().getTypeId() != this.getTypeId()
                && this.getNext().getNext() == null) {
            this.getNext().slideAcross(scl);
        } else if (this.getPrev() != null && this.getPrev().getTypeId() != this.getTypeId()
                && this.getPrev().getPrev() == null) {
            this.getPrev().slideAcross(scl);
        }
    }

    public boolean isOccupiedBy(int blockerId) {

        // Matches this locomotive's own id or any id collected by the last updateChain.
        return (this.getTypeId() == blockerId || occupiedIds.contains(blockerId, false));
    }

    /**
     * Rebuilds the chain state from scratch on each call and returns whether this locomotive is
     * still the leader.
     */
    public boolean updateChain(Array<TrackPiece> trains, boolean detachThem) {
        // This checks forwards and backwards and adds all pieces in the train
        this.headCar = this;
        this.tailCar = this;
        occupiedIds.clear();
        blocked = false;
        lookAhead = 0;
        // An inactive locomotive stops here with both end cars pointing at itself and no ids
        // collected.
        if (!this.active) {
            return false;
        }
        this.leaderCar = this;
        // Turns the leader's light on to match its active flag.
        this.syncSmokeEffect();
        if (this.getKind() == 1)
            this.blocked = true;
        TrackPiece it1 = this.next;
        if (it1 != null) {
            while (it1 != null) {
                it1.setLocked(false);
                if (it1.getKind() == 1)
                    this.blocked = true;
                if (it1.getSubtype() == 0) { // disable all locomotives after this one
                    // A subtype of 0 is taken to mean a Locomotive; the deactivated one gets this
                    // as its leader, so toggleRotating and stopRotating are forwarded here, and
                    // its light is switched off.
                    Locomotive it2 = (Locomotive) it1;
                    if (it2.active) {
                        it2.active = false;
                        it1.rotating = false;
                        it2.leaderCar = this;
                        it2.syncSmokeEffect();
                    }
                }
                // On a repeated id the walk stops, leaving headCar on the last car seen before the
                // repeat.
                if (occupiedIds.contains(it1.getTypeId(), false)) {
                    // the chain loops back on itself
                    break;
                } else {
                    occupiedIds.add(it1.getTypeId());
                    headCar = it1;
                }
                it1 = it1.next;
            }
        }
        // The walk through prev mirrors the one through next and fills tailCar.
        it1 = this.prev;
        if (it1 != null) {
            while (it1 != null) {
                it1.setLocked(false);
                if (it1.getKind() == 1)
                    this.blocked = true;
                if (it1.getSubtype() == 0) { // disable all locomotives after this one
                    Locomotive it2 = (Locomotive) it1;
                    if (it2.active) {
                        it2.active = false;
                        it1.rotating = false;
                        it2.leaderCar = this;
                        it2.syncSmokeEffect();
                    }
                }
                if (occupiedIds.contains(it1.getTypeId(), false)) {
                    // the chain loops back on itself
                    break;
                } else {
                    occupiedIds.add(it1.getTypeId());
                    tailCar = it1;
                }
                it1 = it1.prev;
            }
        }
        // Only the two ends stay locked; every car passed on the way was unlocked. A lone
        // locomotive is both ends and ends up locked.
        tailCar.setLocked(true);
        headCar.setLocked(true);
        return this.active;
    }

    /**
     * Uses the left end when the normal rotation is 180 and the right end otherwise, converted to
     * world units for the light.
     */
    public void updateTargetPosition() {
        if (this.normalRotation == 180) {
            targetPosition.set(ButtonFactory.toWorldUnits(left.getX()), ButtonFactory.toWorldUnits(left.getY()));
        } else {
            targetPosition.set(ButtonFactory.toWorldUnits(right.getX()), ButtonFactory.toWorldUnits(right.getY()));
        }
    }

    /**
     * Reads name.speed (default 5.0), name.smoke (default false), name.whistle (default 0) and,
     * for smoking ones, name.smoke_offsetX (default 0).
     */
    public void loadProperties(Properties props, boolean smoothSpeedControls) {
        speedFactor = Float
                .parseFloat(props.getProperty(this.name + ".speed", "" + 5.0f));
        hasSmoke = Boolean
                .parseBoolean(props.getProperty(this.name + ".smoke", "" + false));
        whistleCode = Integer
                .parseInt(props.getProperty(this.name + ".whistle", "" + 0));
        this.smoothSpeed = smoothSpeedControls;
        if (hasSmoke) {
            offset = new Vector2(0, 0);
            smokeOffsetX = Float.parseFloat(props.getProperty(this.name + ".smoke_offsetX", "" + 0));
            // A turned locomotive measures the offset from the other side: width 60 and offset 10
            // give 50.
            if (this.normalRotation == 180) {
                smokeOffsetX = this.getWidth() - smokeOffsetX;
            }
        }
    }

    /**
     * Without smooth control the speed is set at once through setSpeed, which scales it by
     * speedFactor.
     */
    public void setTargetSpeed(float f) {
        if (this.smoothSpeed) {
            this.targetSpeed = f; // the speed approaches targetSpeed gradually in act()
        } else if (this.getSpeed() != f) {
            this.setSpeed(f);
        }
    }

    /**
     * Does nothing until createSmokeEffect has made the light.
     */
    public void setSmokeActive(boolean b) {
        if (this.effect == null) {
            return;
        }
        if (this.effect.isActive() == true && b == true) {
            return; // it's already running
        }
        this.effect.setActive(b);
    }

    @Override
    public void rotateAround(float pivotRot, Vector2 pivot) {
        // A leader also turns one neighbour about the same pivot, preferring the next car over the
        // previous one.
        this.rotateAround2(pivotRot, pivot);
        if (!this.active) {
            return; // abort.
        }

        if (this.getNext() != null && this.getNext().getTypeId() != this.getTypeId()) {
            this.getNext().rotateAround2(pivotRot, pivot);
        } else if (this.getPrev() != null && this.getPrev().getTypeId() != this.getTypeId()) {
            this.getPrev().rotateAround2(pivotRot, pivot);
        }
    }

    @Override
    public void toggleRotating() {
        // Clears the counter that stopRotating uses to limit repeated stops.
        this.steps = 0;

        if (active) {
            if (!rotating) {
                // Message 20 carries this locomotive's id as text.
                MessageManager.getInstance().dispatchMessage(20, "" + this.getTypeId());
                rotating = true;
            } else {
                this.resetSteps();
                stopRotating(true);
            }
        } else { // an inactive locomotive hands over to its leader
            if (this.leaderCar.getTypeId() != this.getTypeId()) {
                // The leader runs the toggle; the check keeps a locomotive whose leader is itself
                // from calling itself again.
                this.leaderCar.toggleRotating();
            }
        }
    }

    @Override
    public void markPendingRemoval() {
        // Only a leader walks the chain; each car marked here runs its own markPendingRemoval, and
        // an inactive locomotive among them does not walk further.
        super.markPendingRemoval();
        if (this.active) {
            // The leader orders its children to follow suit. The train is always removed in
            // one go.
            TrackPiece it = this.next;
            if (it != null) {
                while (it != null) {
                    it.markPendingRemoval();
                    it = it.next;
                }
            }
            it = this.prev;
            if (it != null) {
                while (it != null) {
                    it.markPendingRemoval();
                    it = it.prev;
                }
            }
        }
    }

    @Override
    public void act(float dt) {
        // Followers are moved by their leader, so they do nothing on their own.
        if (!active)
            return;

        // A halted train stops the sound that matches its kind and switches the light off.
        if (speed == 0 && !pendingRemoval) {
            if (board instanceof GameScreen) {
                if (this.isSpecial) {
                    ((GameScreen) this.board).stopElectricSound(this.getTypeId());
                } else if (hasSmoke) {
                    ((GameScreen) this.board).stopSteamSound(this.getTypeId());
                } else {
                    ((GameScreen) this.board).stopDieselSound(this.getTypeId());
                }
                this.setSmokeActive(false);
            }
        } else {
            updateSmokeEffect();
            // Both end cars must report a connection; the head is asked only when it differs from
            // the tail.
            boolean atFront = tailCar.updateConnection();
            boolean atBack = headCar.getTypeId() != tailCar.getTypeId() ? headCar.updateConnection() : true;
            if (atFront && atBack) {
                // The leader moves first, then each car through next, then each car through prev.
                updatePhysics();

                TrackPiece it = this.next;
                if (it != null) {
                    while (it != null) {
                        it.updatePhysics();
                        it = it.next;
                    }
                }
                it = this.prev;
                if (it != null) {
                    while (it != null) {
                        it.updatePhysics();
                        it = it.prev;
                    }
                }
                // A smoking locomotive uses emitSmoke, a special one emitSteamCloud and any other
                // emitSteamPuff.
                if (this.hasSmoke) {
                    this.emitSmoke();
                } else if (this.isSpecial) {
                    this.emitSteamCloud();
                } else {
                    this.emitSteamPuff();
                }
            } else {
                if (this.rotating) { // something is blocking its path
                    MessageManager.getInstance().dispatchMessage(109);
                }
                // Halts the leader and every car by moving with speed 0 in the marker direction.
                this.setDirectionAndMove(getMarker(), 0);
            }
        }
        // A train that awaits removal keeps its sound until it has come to rest.
        if (pendingRemoval && isStopped()) {
            if (this.isSpecial) {
                ((GameScreen) this.board).stopElectricSound(this.getTypeId());
            } else if (hasSmoke) {
                ((GameScreen) this.board).stopSteamSound(this.getTypeId());
            } else {
                ((GameScreen) this.board).stopDieselSound(this.getTypeId());
            }
        }
        // Eases the speed one step per act call, without using dt: up by 0.01, down by 0.02, and
        // never past the target.
        if (smoothSpeed) {
            float adjustmentThreshold = 0f;
            float currentSpeed = this.speed / speedFactor;
            if (Math.abs(currentSpeed - this.targetSpeed) > adjustmentThreshold) {
                // From 0.5 towards 1 the next value is 0.51; from 1 towards 0 it is 0.98.
                float delta = (float) 0.01;
                float adjustedSpeed;
                // Determine the direction of adjustment
                if (currentSpeed <= this.targetSpeed) {
                    // Increase the current speed towards the target speed
                    adjustedSpeed = currentSpeed + delta;
                    // Do not exceed the target speed
                    if (adjustedSpeed > this.targetSpeed) {
                        adjustedSpeed = this.targetSpeed;
                    }
                } else {
                    // Decrease the current speed towards the target speed
                    delta = (float) 0.02;
                    adjustedSpeed = currentSpeed - delta;
                    // Do not drop below the target speed
                    if (adjustedSpeed <= this.targetSpeed) {
                        adjustedSpeed = this.targetSpeed;
                    }
                }
                // currentSpeed is a fraction, so setSpeed scales it again: 0.51 with factor 5
                // stores 2.55.
                this.setSpeed(ScreenConfig.roundTo2(adjustedSpeed)); // Update to the adjusted speed
            } else if (this.targetSpeed == 0) {
                if (currentSpeed != 0)
                    this.setSpeed(0); // sync them again
            } else if (this.targetSpeed == 1) {
                if (currentSpeed != 1)
                    this.setSpeed(1); // sync them again
            }
        }
    }

    @Override
    public void setDirection(int direction) {
        // A follower changes only its own facing; a leader sets every car through next and through
        // prev.
        if (!active) {
            this.setFacing(direction);
            return; // abort.
        }
        this.setFacing(direction);
        TrackPiece it1 = this.next;
        if (it1 != null) {
            while (it1 != null) {
                // Propagate to every car in the chain.
                it1.setFacing(direction);
                it1 = it1.next;
            }
        }
        it1 = this.prev;
        if (it1 != null) {
            while (it1 != null) {
                // Propagate to every car in the chain.
                it1.setFacing(direction);
                it1 = it1.prev;
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }

    @Override
    public void setSpeed(float speed) {
        if (active) {
            // 0.5 with factor 5 gives every car 2.5; a follower locomotive in the chain takes that
            // value through its inactive branch, so it is not scaled twice.
            float effectiveSpeed = speed * speedFactor;
            super.setSpeed(effectiveSpeed);
            TrackPiece it1 = this.next;
            if (it1 != null) {
                while (it1 != null) {
                    // Propagate to every car in the chain.
                    it1.setSpeed(effectiveSpeed);
                    it1 = it1.next;
                }
            }
            it1 = this.prev;
            if (it1 != null) {
                while (it1 != null) {
                    // Propagate to every car in the chain.
                    it1.setSpeed(effectiveSpeed);
                    it1 = it1.prev;
                }
            }
        } else {
            super.setSpeed(speed);
        }
    }

    @Override
    public void setDirectionAndMove(int direction, float speed) {
        if (active) {
            float effectiveSpeed = speed * speedFactor;
            // Only the leader moves itself through the base call; the cars receive only the scaled
            // speed.
            super.setDirectionAndMove(direction, effectiveSpeed);
            super.setSpeed(effectiveSpeed);
            TrackPiece it1 = this.next;
            if (it1 != null) {
                while (it1 != null) {
                    // Propagate to every car in the chain.
                    it1.setSpeed(effectiveSpeed);
                    it1 = it1.next;
                }
            }
            it1 = this.prev;
            if (it1 != null) {
                while (it1 != null) {
                    // Propagate to every car in the chain.
                    it1.setSpeed(effectiveSpeed);
                    it1 = it1.prev;
                }
            }
        } else {
            super.setDirectionAndMove(direction, speed);
        }
    }

    @Override
    public void syncEnds() {
        // A leader passes the call on to one neighbour, the next car before the previous one.
        super.syncEnds();
        if (!active) {
            return;
        }

        // Run through the chain.
        if (this.getNext() != null && this.getNext().getTypeId() != this.getTypeId()) {
            this.getNext().syncEnds();
        } else if (this.getPrev() != null && this.getPrev().getTypeId() != this.getTypeId()) {
            this.getPrev().syncEnds();
        }
    }

    @Override
    public void resyncEnds() {
        // Follows the same neighbour rule as syncEnds.
        super.resyncEnds();
        if (!active) {
            return;
        }
        if (this.getNext() != null && this.getNext().getTypeId() != this.getTypeId()) {
            this.getNext().resyncEnds();
        } else if (this.getPrev() != null && this.getPrev().getTypeId() != this.getTypeId()) {
            this.getPrev().resyncEnds();
        }
    }

    @Override
    public void stopRotating(boolean sendMessage) {
        // Counts calls since toggleRotating cleared steps; the sixth and later calls return
        // without doing anything.
        if (++steps > 5) {
            return;
        }
        if (active) {
            rotating = false;
            if (sendMessage)
                MessageManager.getInstance().dispatchMessage(21, "" + this.getTypeId());
        } else {
            // A follower asks its leader to stop, which counts towards the leader's own limit as
            // well.
            this.leaderCar.stopRotating(sendMessage);
        }

    }

    public void createSmokeEffect(RayHandler where) {
        // A cone with 4 rays, white, reaching 200 converted to world units, parked at (-100,
        // -100), facing 0 degrees with a 40 degree cone, placed at the front end later by
        // updateSmokeEffect.
        this.effect = new ConeLight(where, 4, Color.WHITE, ButtonFactory.toWorldUnits(200), -100, -100, 0, 40);
        this.effect.setSoftnessLength(0);
        this.effect.setSoft(false);
        this.effect.setStaticLight(true);
        // Starts off; syncSmokeEffect or updateSmokeEffect switch it on for an active locomotive.
        this.effect.setActive(false);
    }

    public void setSelected(boolean selected) {
        // Deselecting also stops the train, because setSpeed(0) goes to every car.
        if (!selected) { // if it is only being unselected. Otherwise it is being selected.
            this.redSpeedBar.setColor(Color.RED);
            this.blackSpeedBar.setColor(Color.BLACK);
            this.setSpeed(0);
            this.selected = false;
        } else {
            this.redSpeedBar.setColor(Color.BLUE);
            this.blackSpeedBar.setColor(Color.BLACK);
            // Selecting turns the train to face the car at its front before showing the blue bar.
            refreshHeadPosition();
            this.selected = true;
        }

    }

    public void updateSpeed(float delta) {
        // waitHere ends the remaining checks, slowDown brings the train to a halt
        boolean waitHere = false, slowDown = false;
        // When an end car touches type 16, a 5 second resume timer starts once and later checks
        // are skipped.
        if (this.tailCar.connectsTo(16) || this.headCar.connectsTo(16)) {
            if (this.resumeTimer == 0.0f) {
                this.resumeTimer = 5.0f;
            }
            waitHere = true;
        } else {
            this.resumeTimer = 0.0f;
        }
        if (!waitHere) {
            int position = 0;
            // A result of 1 or more from the tail means wait, and exactly 1 also slows the train
            // to a halt; for example, 2 skips the rest yet leaves the target at speedMultiplier.
            int connType = this.tailCar.classifyConnection(position);
            if (connType >= 1) {
                waitHere = true;
                slowDown = (connType == 1);
            }

            else if (this.tailCar.getTypeId() != this.headCar.getTypeId()) {
                connType = this.headCar.classifyConnection(position);

                if (connType >= 1) {
                    waitHere = true;
                    slowDown = (connType == 1);
                }
            }
        }
        if (!waitHere) {
            // Runs only when nothing above asked to wait; a result of exactly 1 halts the train.
            int conns = this.tailCar.resolveConnections();

            if (conns >= 1) {
                slowDown = (conns == 1);
                // An end car next to a stop signal port ends the remaining checks.
                if (this.stopSignalIds.contains(this.tailCar.leftPort.getType()) || this.stopSignalIds.contains(this.tailCar.rightPort.getType())) {
                    waitHere = true;
                }
            }
            // The head is skipped when it is the tail or when the tail already halted the train.
            if (this.tailCar.getTypeId() != this.headCar.getTypeId() && !slowDown) {
                conns = this.headCar.resolveConnections();
                if (conns >= 1) {
                    slowDown = (conns == 1);
                    if (this.stopSignalIds.contains(this.headCar.leftPort.getType()) || this.stopSignalIds.contains(this.headCar.rightPort.getType())) {
                        waitHere = true;
                    }
                }
            }
        }

        // Any end car with a nearest distance in the range (0, 3600] slows the train, unless an earlier
        // check already set waitHere.
        if (!waitHere && (this.tailCar.nearestDistance > 0 && this.tailCar.nearestDistance <= 3600 || this.headCar.nearestDistance > 0 && this.headCar.nearestDistance <= 3600)) {
            slowDown = true;
        }

        // waitCounter is an int, so the compound subtraction truncates: 10 minus 2.5 stores 7; on
        // reaching zero or below it starts a 5 second hold.
        if (this.waitCounter > 0) {
            this.waitCounter -= Math.abs(getSpeed());
            if (this.waitCounter <= 0) {
                this.waitCounter = -1;
                this.blockedTimer = 5.0f;
                slowDown = true;
            }

        }

        // When the hold expires, -2 releases the train on the next check below.
        if (this.blockedTimer > 0.0f) {
            this.blockedTimer -= delta;
            if (this.blockedTimer <= 0.0f) {
                this.waitCounter = -2;
                this.blockedTimer = 0.0f;
            }
        }
        // On expiry, a train still at type 16 reverses its marker direction; the next call re-arms
        // the timer while it stays there.
        if (this.resumeTimer > 0.0f) {
            this.resumeTimer -= delta;
            if (this.resumeTimer <= 0.0f) {
                this.resumeTimer = 0.0f;
                if (this.tailCar.connectsTo(16) || this.headCar.connectsTo(16)) {
                    this.setDirection(-getMarker());
                }
            }
        }

        // Stopping sets both the eased target and the real speed, so smooth mode does not coast
        // on.
        if (slowDown || this.waitCounter == -1) {
            this.setTargetSpeed(0);
            if (this.getSpeed() != 0)
                this.setSpeed(0);

        } else {
            // The target comes from markers, so after a halving marker the train cruises at 0.5.
            this.setTargetSpeed(speedMultiplier);
        }
    }

    /**
     * Lets the same marker type take effect again.
     */
    public void resetTypeCode() {
        lastTrackType = 0;
    }

    /**
     * The black frame is 44 by 14, 2 pixels around the red fill, which is 40 pixels wide at full
     * speed, so half speed fills 20.
     */
    public void drawSpeedBar(Batch batch) {
        float px = posX + this.barOffset.x;
        float py = posY + this.barOffset.y;
        blackSpeedBar.draw(batch, px - 2, py - 2, 44, 14);
        redSpeedBar.draw(batch, px, py, ((this.getSpeed() / this.speedFactor) * 40), 10);
    }

    /**
     * Mirrors the active flag, keeping followers' lights off.
     */
    public void syncSmokeEffect() {
        if (this.effect != null) {
            this.effect.setActive(active);
        }
    }

    /**
     * Returns the end car reached through prev.
     */
    public TrackPiece getNextCar() {
        return this.tailCar;
    }
}
