package com.raltavik.face.data;

/** One mask image of a {@link FlagGroup}: its drawable, its alpha and its blend filter (1..9). */
public class FlagPart {
  public final int resourceId;
  public final int alpha;
  public final int filterType;

  public FlagPart(int resourceId, int alpha, int filterType) {
    this.resourceId = resourceId;
    this.alpha = alpha;
    this.filterType = filterType;
  }
}
