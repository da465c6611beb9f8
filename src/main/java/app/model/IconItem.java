package app.model;

/**
 * Icono de la ficha del trabajador: imagen, color de fondo y texto que se muestra al pulsarlo.
 */
public class IconItem {
    public String url;
    public String color;
    public String text;
}
