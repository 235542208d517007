/*
 * Holds security-system enums: arming modes, work states, input and armin types, and a table of
 * alarm events. Each alarm event is tied to a numeric code and a display text. In the enums that
 * end with MAX_VALUE, that last entry's ordinal equals the count of entries before it.
 */
package tw.drasazo.peter.Security;

import tw.drasazo.peter.Entry.EntryData;

public class SecuData extends EntryData {
    public enum DeployMode {
        ARM_AWAY, ARM_STAY, ARM_SLEEP, MUTE_ALARM, DISARM, ARM_AWAY_NO_DELAY, ARM_REMOTE, ARM_CTRL
    }

    public enum WorkState {
        NORM, MUTE, FAIL
    }

    public enum InputType {
        NONE, ENTRANCE_DOOR, EMERGENCY, SCAN_24HR, IMMEDIATELY, PIR, DOORBELL, SECONDARY_CTRL, MAX_VALUE
    }

    /**
     * Same as InputType without DOORBELL, so ordinals differ after that point: SECONDARY_CTRL is 7
     * in InputType but 6 here. Converting between the two must go by name, not ordinal.
     */
    public enum ArminType {
        NONE, ENTRANCE_DOOR, EMERGENCY, SCAN_24HR, IMMEDIATELY, PIR, SECONDARY_CTRL, MAX_VALUE
    }

    /**
     * Codes are neither contiguous nor in declaration order. For example, Zone1 is 44 while Zone3
     * is 24, so a lookup from a code has to compare id, not ordinal().
     */
    public enum AlarmEvent {
        DoorOpen1(11, "門常開警報"),
        DoorOpen2(12, "門常開警報"),
        DoorClose1(13, "門關閉正常"),
        DoorClose2(14, "門關閉正常"),
        Arm(20, "啟動保全"),
        DisArm(21, "解除保全"),
        AlarmTrig(22, "警報觸發"),
        Emergency(23, "緊急警報觸發"),
        Zone3(24, "防區3警報"),
        Zone4(25, "防區4警報"),
        Zone5(26, "防區5警報"),
        Tamper(27, "防拆開關警報"),
        Zone6(28, "防區6警報"),
        Zone7(29, "防區7警報"),
        Zone8(30, "防區8警報"),
        Zone9(31, "防區9警報"),
        PowerFailure(32, "電源斷電"),
        LowBattery(33, "電池低壓"),
        BulldozeOpenDoor(42, "脅迫開門"),
        OnFire(43, "火警"),
        Zone1(44, "防區1警報"),
        Zone2(45, "防區2警報"),
        Panic(47, "緊急壓扣警報"),
        AlarmStop(48, "警報音停止"),
        PatrolNorm(50, "巡邏正常"),
        PatrolAlarm(51, "巡邏警報"),
        PatrolEarly(52, "巡邏提前"),
        PatrolDelay(53, "巡邏延後"),
        ExpandZone1(60, "擴充防區1警報"),
        ExpandZone2(61, "擴充防區2警報"),
        ExpandZone3(62, "擴充防區3警報"),
        ExpandZone4(63, "擴充防區4警報"),
        ExpandZone5(64, "擴充防區5警報"),
        ExpandZone6(65, "擴充防區6警報"),
        DoorOpen(70, "門開"),
        OffLine(80, "設備斷線警報"),
        OnLine(81, "設備接線正常");

        /**
         * Package-private with no getters, so only code in this package can read id and status.
         */
        final int id;
        final String status;
        AlarmEvent(int id, String status) {
            this.id = id;
            this.status = status;
        }
    };

    public static final int ACCESS_CARD_NUM_MAX = 30;
}
