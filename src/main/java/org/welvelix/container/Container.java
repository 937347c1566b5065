/*
 * Builds components from XML configuration resources and resolves their constructor arguments by
 * type, first among its own components and then up the parent chain. Paths are parsed in order,
 * and each component element is instantiated as soon as it is read. A component can therefore
 * depend only on ones declared earlier or held by a parent. After all paths load, every Startable
 * component is started in creation order, and lookups by type walk the map in that same order.
 */
package org.welvelix.container;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Container {

  private final Container parent;

  // key -> component, in creation order
  private final Map<Class<?>, Object> components = new LinkedHashMap<>();

  public Container(Container parent, String... paths) {
    this.parent = parent;
    try {
      for (String path : paths) {
        load(path);
      }
      for (Object component : components.values()) {
        if (component instanceof Startable) {
          ((Startable) component).start();
        }
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public <T> T getComponentInstanceOfType(Class<T> type) {
    for (Map.Entry<Class<?>, Object> entry : components.entrySet()) {
      // Matches the registered key type or the instance itself, so a component keyed by an
      // interface is found by that interface too; the first match in creation order wins.
      if (type.isAssignableFrom(entry.getKey()) || type.isInstance(entry.getValue())) {
        return type.cast(entry.getValue());
      }
    }
    return parent == null ? null : parent.getComponentInstanceOfType(type);
  }

  // The parent's components come first.
  public <T> List<T> getComponentInstancesOfType(Class<T> type) {
    List<T> found = parent == null ? new ArrayList<>() : parent.getComponentInstancesOfType(type);
    for (Object component : components.values()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
    }
    return found;
  }

  private void load(String path) throws Exception {
    ClassLoader loader = Container.class.getClassLoader();
    try (InputStream in = loader.getResourceAsStream(path)) {
      if (in == null) {
        throw new IllegalArgumentException("No configuration " + path);
      }
      NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("component");
      for (int i = 0; i < entries.getLength(); i++) {
        Element entry = (Element) entries.item(i);
        Class<?> type = Class.forName(text(entry, "type"), true, loader);
        String key = text(entry, "key");
        Properties params = new Properties();
        NodeList values = entry.getElementsByTagName("value-param");
        for (int j = 0; j < values.getLength(); j++) {
          params.setProperty(text((Element) values.item(j), "name"), text((Element) values.item(j), "value"));
        }
        // Takes the first entry of getConstructors, so the argument types below come from that
        // constructor alone.
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int j = 0; j < types.length; j++) {
          // A Properties parameter receives this entry's value-param pairs. Any other type must
          // already be a component here or in a parent, or construction stops with
          // IllegalStateException.
          args[j] = types[j] == Properties.class ? params : getComponentInstanceOfType(types[j]);
          if (args[j] == null) {
            throw new IllegalStateException(type.getName() + " needs a " + types[j].getName());
          }
        }
        // Registers the component under the class named by key when one is given, and under its
        // own class otherwise; a repeated key replaces the earlier component but keeps its
        // original position in the map.
        components.put(key == null ? type : Class.forName(key, true, loader), constructor.newInstance(args));
      }
    }
  }

  private static String text(Element element, String tag) {
    NodeList found = element.getElementsByTagName(tag);
    // Reads the first matching descendant, not only a direct child, and returns null when the tag
    // is absent.
    return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
  }
}
