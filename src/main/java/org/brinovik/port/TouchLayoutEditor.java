/*
 * An overlay panel that edits the on-screen touch layout through GameControls. A spinner picks a
 * control, a seek bar sets its size and a checkbox sets its visibility; each widget forwards its
 * change to a controls.edit* call, and refresh then reads the values back into the widgets. The
 * updating flag is set while refresh writes into the widgets, so their listeners do not send those
 * values back as edits. A second page, built each time it is opened, swaps the arrangement widgets
 * for one opacity slider per control. Reset needs two taps, and Cancel and Save both close the
 * session through controls.endLayoutEditor.
 */
package org.brinovik.port;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

// Layout editor overlay.
final class TouchLayoutEditor extends LinearLayout {
    private final GameControls controls;
    private final GameActivity activity;
    /**
     * The order of ids sets both the spinner positions and the order of the opacity sliders, so
     * spinner position i always stands for ids[i].
     */
    private final int[] ids = TouchLayout.ORDER;
    private final Spinner selection;
    private final SeekBar size;
    private final CheckBox visible;
    private final TextView caption, reset, opacityPage;
    private final LinearLayout arrangement;
    private ScrollView opacityList;
    /**
     * updating is true only while refresh runs. resetArmed is true between the first and second
     * tap on Reset.
     */
    private boolean updating, resetArmed;

    TouchLayoutEditor(GameActivity activity, GameControls controls) {
        super(activity);
        this.controls = controls; this.activity = activity; setOrientation(VERTICAL); setPadding(dp(12), dp(6), dp(12), dp(6)); setBackgroundColor(0xED141820);
        arrangement = new LinearLayout(activity); arrangement.setOrientation(VERTICAL); addView(arrangement);
        caption = new TextView(activity); caption.setTextColor(Color.WHITE); caption.setTextSize(12);
        arrangement.addView(caption);
        selection = new Spinner(activity);
        String[] labels = new String[ids.length];
        // Labels are built in ids order so that the position passed back by the spinner listener
        // indexes straight into ids.
        for (int i=0;i<ids.length;i++) labels[i] = controls.label(ids[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int p,View c,ViewGroup parent) {
                TextView v = (TextView) super.getView(p,c,parent); v.setTextColor(Color.WHITE); v.setBackgroundColor(0xFF252C38); return v;
            }
            @Override public View getDropDownView(int p,View c,ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(p,c,parent); v.setTextColor(Color.WHITE); v.setBackgroundColor(0xFF252C38); return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selection.setAdapter(adapter); arrangement.addView(selection, new LayoutParams(-1,dp(44)));
        selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id) {
                // A user choice makes that control the edited one, then refresh reloads the size
                // and visibility widgets for it. Selections made by refresh itself are ignored
                // through the updating guard.
                if (!updating) { controls.editSelect(ids[position]); refresh(); }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Progress 0..156 maps to a size of 44..200 dp.
        size = new SeekBar(activity); size.setMax(156); arrangement.addView(size, new LayoutParams(-1,dp(40)));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user that happen outside refresh are applied. The progress is
            // shifted by 44, so progress 56 becomes a size of 100 dp.
            public void onProgressChanged(SeekBar bar,int progress,boolean fromUser) { if (fromUser && !updating) { controls.editSize(progress+44); refresh(); }}
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { }
        });
        visible = new CheckBox(activity); visible.setText(activity.say("Show control", "Отображать элемент", "Element anzeigen", "Afficher la commande", "Mostra il comando", "Mostrar control", "Zobrazit prvek", "Pokaż element")); visible.setTextColor(Color.WHITE); arrangement.addView(visible, new LayoutParams(-1,dp(40)));
        // The checkbox shows "visible" while GameControls stores "hidden", so the checked state is
        // inverted in both directions.
        visible.setOnCheckedChangeListener((v,checked) -> { if(!updating) controls.editHidden(!checked); });
        LinearLayout actions = new LinearLayout(activity); addView(actions);
        opacityPage = button(actions, activity.say("Button opacity", "Прозрачность кнопок", "Tastendeckkraft", "Opacité des boutons", "Opacità dei pulsanti", "Opacidad de botones", "Krytí tlačítek", "Krycie przycisków"), this::toggleOpacityPage);
        LinearLayout main = new LinearLayout(activity); main.setGravity(Gravity.CENTER); addView(main);
        reset = button(main, activity.say("Reset", "Сброс", "Zurücksetzen", "Réinitialiser", "Ripristina", "Restablecer", "Obnovit", "Zresetuj"), this::resetLayout);
        // Cancel and Save differ only in the flag they pass to endLayoutEditor: false for Cancel,
        // true for Save.
        button(main, activity.say("Cancel", "Отмена", "Abbrechen", "Annuler", "Annulla", "Cancelar", "Zrušit", "Anuluj"), () -> controls.endLayoutEditor(false));
        button(main, activity.say("Save", "Сохранить", "Speichern", "Enregistrer", "Salva", "Guardar", "Uložit", "Zapisz"), () -> controls.endLayoutEditor(true));
        // Dragging the caption moves the whole panel, kept inside the parent.
        caption.setOnTouchListener(new OnTouchListener() {
            private float x, y, tx, ty;
            public boolean onTouch(View v,MotionEvent e) {
                // Raw screen coordinates are used because the panel moves under the finger, which
                // would shift view-local coordinates. The starting translation is saved so each
                // move applies the total offset since touch-down.
                if (e.getActionMasked()==MotionEvent.ACTION_DOWN) { x=e.getRawX(); y=e.getRawY(); tx=getTranslationX(); ty=getTranslationY(); return true; }
                // The clamp keeps the panel inside its parent. With left 100, right 400 and a
                // parent 1000 wide, translationX stays within -100..600.
                if (e.getActionMasked()==MotionEvent.ACTION_MOVE) { View parent=(View)getParent(); if(parent!=null) { setTranslationX(Math.max(-getLeft(),Math.min(parent.getWidth()-getRight(),tx+e.getRawX()-x))); setTranslationY(Math.max(-getTop(),Math.min(parent.getHeight()-getBottom(),ty+e.getRawY()-y))); } return true; }
                // Every other action is also consumed, so the whole gesture stays with the
                // caption.
                return true;
            }
        });
        // Posting defers the first refresh until the UI thread handles its queue, after the
        // constructor has returned.
        post(this::refresh);
    }
    /**
     * Converts dp to pixels with rounding; for example, 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
    // First tap arms the reset, the second one performs it.
    private void resetLayout() {
        if (!resetArmed) {
            resetArmed=true; reset.setText(activity.say("Confirm reset?", "Точно сбросить?", "Wirklich zurücksetzen?", "Confirmer la réinitialisation ?", "Confermi il ripristino?", "¿Restablecer?", "Opravdu obnovit?", "Potwierdzić reset?"));
        } else {
            resetArmed=false; reset.setText(activity.say("Reset", "Сброс", "Zurücksetzen", "Réinitialiser", "Ripristina", "Restablecer", "Obnovit", "Zresetuj"));
            // The second tap disarms the button and restores its label before the layout is reset
            // and the widgets are reloaded.
            controls.resetEditedLayout(); refresh();
        }
    }
    /**
     * While the opacity page is open and the parent offers an AT_MOST height, the panel takes
     * exactly 85% of it, so 1000 px becomes 850. The weighted scroll list then has a fixed height
     * to fill. In every other case the height spec passes through unchanged.
     */
    @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, opacityList!=null && MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.AT_MOST
            ? MeasureSpec.makeMeasureSpec(Math.round(MeasureSpec.getSize(heightMeasureSpec)*0.85f),MeasureSpec.EXACTLY) : heightMeasureSpec);
    }
    private void toggleOpacityPage() {
        // Closing the page discards the slider list and brings back the arrangement widgets and
        // the Reset button.
        if (opacityList != null) {
            removeView(opacityList); opacityList=null; arrangement.setVisibility(VISIBLE); reset.setVisibility(VISIBLE);
            opacityPage.setText(activity.say("Button opacity", "Прозрачность кнопок", "Tastendeckkraft", "Opacité des boutons", "Opacità dei pulsanti", "Opacidad de botones", "Krytí tlačítek", "Krycie przycisków")); return;
        }
        // Opening the page puts the panel back at its laid-out position. It also hides Reset and
        // disarms it, so an armed reset does not carry over to the next visit to the arrangement
        // page.
        setTranslationX(0); setTranslationY(0); arrangement.setVisibility(GONE); reset.setVisibility(GONE); resetArmed=false; reset.setText(activity.say("Reset", "Сброс", "Zurücksetzen", "Réinitialiser", "Ripristina", "Restablecer", "Obnovit", "Zresetuj"));
        opacityPage.setText(activity.say("Back to arrangement", "К расстановке кнопок", "Zurück zur Anordnung", "Retour au placement", "Torna alla disposizione", "Volver a la disposición", "Zpět k rozmístění", "Wróć do rozmieszczania"));
        // The list is inserted at index 1, between the hidden arrangement block and the actions
        // row. Its height is 0 with weight 1, so it takes whatever space the fixed-height panel
        // leaves.
        opacityList = new ScrollView(getContext()); LinearLayout box = new LinearLayout(getContext()); box.setOrientation(VERTICAL); opacityList.addView(box); addView(opacityList, 1, new LayoutParams(-1, 0, 1));
        addOpacityLabel(box, activity.say("100% follows Button look. At 0%, controls still respond.", "100% соответствует настройке «Яркость кнопок». При 0% кнопки остаются активными.", "100% übernimmt die Tastendeckkraft. Auch bei 0% bleiben die Elemente bedienbar.", "À 100%, l’opacité suit le réglage général. À 0%, les commandes restent actives.", "Al 100% si usa l’opacità generale. Allo 0% i comandi restano attivi.", "Al 100% se usa la opacidad general. Al 0% los controles siguen respondiendo.", "Při 100% platí celkové krytí. Při 0% prvky stále reagují.", "Przy 100% obowiązuje ogólne krycie. Przy 0% elementy nadal reagują."));
        for (int id : ids) {
            // A group header precedes the first control of each group.
            switch (id) {
                case TouchLayout.FIRE: addOpacityGroup(box, activity.say("Main controls", "Основные элементы", "Hauptsteuerung", "Commandes principales", "Comandi principali", "Controles principales", "Hlavní ovládání", "Główne sterowanie")); break;
                case TouchLayout.WEAPON1: addOpacityGroup(box, activity.say("Weapon slots", "Слоты оружия", "Waffenplätze", "Emplacements d’armes", "Slot armi", "Ranuras de armas", "Pozice zbraní", "Pola broni")); break;
                case TouchLayout.ROCKET_JUMP: addOpacityGroup(box, activity.say("Extra actions", "Дополнительные действия", "Zusatzaktionen", "Actions supplémentaires", "Azioni extra", "Acciones adicionales", "Další akce", "Dodatkowe akcje")); break;
                case TouchLayout.MOVE_FORWARD: addOpacityGroup(box, activity.say("Directional buttons", "Кнопки движения", "Richtungstasten", "Boutons directionnels", "Pulsanti direzionali", "Botones de dirección", "Směrová tlačítka", "Przyciski kierunkowe")); break;
                default: break;
            }
            // Each label shows the control name and its current percentage. The slider listener
            // below rewrites the label as the value changes.
            final String name=controls.label(id); final TextView label=addOpacityLabel(box, name+" · "+controls.editOpacity(id)+"%");
            SeekBar seek=new SeekBar(getContext()); seek.setMax(100); seek.setProgress(controls.editOpacity(id)); seek.setContentDescription(name); box.addView(seek,new LayoutParams(-1,dp(44)));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags write an opacity. The initial setProgress runs before this
                // listener is attached, so it never arrives here.
                public void onProgressChanged(SeekBar b,int p,boolean user) { if (user) { controls.editOpacity(id,p); label.setText(name+" · "+p+"%"); } }
                public void onStartTrackingTouch(SeekBar bar) {}
                public void onStopTrackingTouch(SeekBar bar) {}
            });
        }
    }
    /**
     * The label is returned so callers can restyle it or update its text later.
     */
    private TextView addOpacityLabel(LinearLayout box,String text) { TextView t=new TextView(getContext()); t.setText(text); t.setTextColor(Color.WHITE); box.addView(t); return t; }
    private void addOpacityGroup(LinearLayout box,String text) { TextView t=addOpacityLabel(box,text); t.setPadding(0,dp(12),0,dp(4)); t.setTypeface(null, android.graphics.Typeface.BOLD); }
    private TextView button(LinearLayout row,String text,Runnable action) {
        TextView button = new TextView(getContext()); button.setText(text); button.setTextSize(11); button.setTextColor(Color.WHITE); button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0xFF344355); button.setFocusable(true);
        // Announce the text view as a button to accessibility services.
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info); info.setClassName("android.widget.Button");
            }
        });
        // Width 0 with weight 1 splits each row evenly among its buttons. A click simply runs the
        // given action.
        LayoutParams p=new LayoutParams(0,dp(44),1); p.setMargins(dp(3),0,dp(3),0); row.addView(button,p); button.setOnClickListener(v -> action.run()); return button;
    }
    void refresh() {
        updating=true;
        // Finds the spinner position of the currently edited control. If no id matches, the
        // spinner keeps its position.
        for (int i=0;i<ids.length;i++) if (ids[i]==controls.editSelection()) selection.setSelection(i);
        // The size is rounded to whole dp and shifted back by 44 for the slider, so 72.4 dp shows
        // as progress 28. Sizes below 44 are pinned at progress 0.
        int sizeDp=Math.round(controls.editSize()); size.setProgress(Math.max(0,sizeDp-44)); visible.setChecked(!controls.editHidden());
        // The caption ends with the same rounded size in dp that the slider shows.
        caption.setText(activity.say("Drag buttons to move them. Pinch to resize. Drag this header to move the panel. Size: ", "Кнопки — перетаскивать, размер — двумя пальцами. Панель — за заголовок. Размер: ", "Ziehe Tasten zum Verschieben. Ändere die Größe mit zwei Fingern. Ziehe diese Kopfzeile, um das Feld zu verschieben. Größe: ", "Glissez les boutons pour les déplacer. Pincez pour les redimensionner. Glissez cet en-tête pour déplacer le panneau. Taille : ", "Trascina i pulsanti per spostarli. Usa due dita per ridimensionarli. Trascina questa intestazione per spostare il pannello. Dimensione: ", "Arrastra los botones para moverlos y usa dos dedos para cambiar el tamaño. Arrastra este encabezado para mover el panel. Tamaño: ", "Tlačítka přesunete tažením, velikost změníte dvěma prsty. Tažením tohoto záhlaví přesunete panel. Velikost: ", "Przeciągnij przyciski, aby je przesunąć. Zmień rozmiar dwoma palcami. Przeciągnij ten nagłówek, aby przesunąć panel. Rozmiar: ") + sizeDp + " dp"); updating=false;
    }
}
