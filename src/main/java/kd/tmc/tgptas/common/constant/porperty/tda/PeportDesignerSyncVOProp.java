package kd.tmc.tgptas.common.constant.porperty.tda;

/**
 * Element type of the board data that the tda app caches; no member of it is read here.
 */
public class PeportDesignerSyncVOProp {
}
