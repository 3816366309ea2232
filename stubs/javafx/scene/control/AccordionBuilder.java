// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.AccordionBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class AccordionBuilder extends ControlBuilder<AccordionBuilder, Accordion> {

    protected AccordionBuilder() {
        super(Accordion::new);
    }

    public static AccordionBuilder create() {
        return new AccordionBuilder();
    }

    public AccordionBuilder panes(TitledPane... panes) {
        return set(n -> n.getPanes().setAll(panes));
    }
}
