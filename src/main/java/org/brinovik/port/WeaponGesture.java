/*
 * Tracks a single pointer on the weapon control and turns its release into a TouchInput action
 * bit. The release can count as a tap, a horizontal swipe or, once openWheel has placed a wheel
 * around the touch-down point, a wheel sector. Calls go begin, an optional openWheel, any number
 * of move calls, then finish or cancel. Both finish and cancel clear the pointer so the next begin
 * is accepted.
 */
package org.brinovik.port;

// Weapon gesture state.

final class WeaponGesture {
    static final int SLOT_COUNT = 7;
    static final long HOLD_MS = 360;
    static final int TAP_OFF = 0, TAP_LAST = 1, TAP_NEXT = 2;
    /**
     * pointer is -1 when no touch is tracked, and selected is -1 when no wheel sector is chosen.
     */
    int pointer=-1, selected=-1; float centerX,centerY,radius; boolean wheel; private float startX,startY,fingerX,fingerY,swipeDistance,slop; private long downTime; private boolean dragged,wheelArmed;
    /**
     * A second pointer is refused while one is tracked. The swipe threshold is the larger of twice
     * the slop and 24 dp; slop 16 at density 2 gives max(32, 48) = 48.
     */
    boolean begin(int id,float x,float y,float touchSlop,float density,long now){ if(pointer>=0) return false; pointer=id; fingerX=startX=x; fingerY=startY=y; slop=touchSlop; swipeDistance=Math.max(touchSlop*2f,24f*density); downTime=now; return true; }
    /**
     * The wheel cannot open after a drag. Its radius is at most 116 dp and 48% of the smaller side
     * of the area, and its center is clamped so the whole wheel fits inside that area.
     */
    boolean openWheel(float left,float top,float right,float bottom,float density){ if(pointer<0||dragged) return false; radius=Math.min(116f*density,Math.min(right-left,bottom-top)*.48f); if(radius<=0) return false; centerX=Math.max(left+radius,Math.min(right-radius,startX)); centerY=Math.max(top+radius,Math.min(bottom-radius,startY)); wheel=true; return true; }
    void move(float x,float y,int mask){ fingerX=x; fingerY=y; double d=Math.hypot(x-startX,y-startY); if(d>slop) dragged=true; if(wheel&&dragged&&d>=deadZone()) wheelArmed=true; updateSelection(mask); }
    void updateSelection(int mask){ if(!wheel){return;} float dx=fingerX-centerX,dy=fingerY-centerY; selected=wheelArmed&&Math.hypot(dx,dy)>=deadZone()?TouchLayout.weaponSector(dx,dy,mask):-1; }
    float deadZone(){ return radius*.32f; }
    static float sectorStart(int slot){ return slot*360f/SLOT_COUNT-180f; }
    /**
     * state keeps a slot mask in its low bits, the previous slot in bits 8–10 and the current slot
     * in bits 16–18. For example, current 3 and previous 1 with bit 2 set gives WEAPON1<<2. In
     * every other TAP_LAST case the result is NEXT.
     */
    static int tapAction(int tap,int state){ if(tap==TAP_NEXT) return TouchInput.NEXT; if(tap!=TAP_LAST) return 0; int current=(state>>>16)&7,previous=(state>>>8)&7; if(current!=0&&current!=previous&&(state&(1<<(current-1)))!=0) return TouchInput.WEAPON1<<(current-1); return TouchInput.NEXT; }
    /**
     * An open wheel takes priority: a chosen sector fires that slot, and a short, undragged press
     * counts as a tap. Without a wheel, a swipe mostly horizontal by 1.4× fires PREVIOUS or NEXT.
     */
    int finish(float x,float y,int mask,boolean allowSwipe,int tap,long now){ if(pointer<0) return 0; move(x,y,mask); float dx=x-startX,dy=y-startY; int fire=0; if(wheel){ if(selected>=0)fire=TouchInput.WEAPON1<<selected; else if(!dragged&&now-downTime<HOLD_MS)fire=tapAction(tap,mask); } else if(allowSwipe&&Math.abs(dx)>=swipeDistance&&Math.abs(dx)>Math.abs(dy)*1.4f) fire=dx<0?TouchInput.PREVIOUS:TouchInput.NEXT; else if(!dragged) fire=tapAction(tap,mask); cancel(); return fire; }
    void cancel(){ selected=-1; pointer=-1; wheelArmed=false; dragged=false; wheel=false; }
}
