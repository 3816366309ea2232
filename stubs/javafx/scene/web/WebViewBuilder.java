// Stand-in for the JavaFX 2/8 builder class javafx.scene.web.WebViewBuilder, dropped after JavaFX 8.
package javafx.scene.web;

import javafx.scene.NodeBuilder;

public class WebViewBuilder extends NodeBuilder<WebViewBuilder, WebView> {

    protected WebViewBuilder() {
        super(WebView::new);
    }

    public static WebViewBuilder create() {
        return new WebViewBuilder();
    }

    public WebViewBuilder prefWidth(double prefWidth) {
        return set(n -> n.setPrefWidth(prefWidth));
    }

    public WebViewBuilder prefHeight(double prefHeight) {
        return set(n -> n.setPrefHeight(prefHeight));
    }
}
