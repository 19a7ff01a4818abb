/*
 * Style visitor that appends style names to the supplied list, from variant groups and from single
 * items, and returns true after each visit.
 */
package com.apptimize;

import java.util.List;

class StyleNameCollector extends StyleVisitor {

  final ExperimentConfig experimentSnapshot;
  /**
   * Raw-typed list shared with the constructor's caller. This class only appends to it.
   */
  final List            styles;

  StyleNameCollector(ExperimentConfig experimentSnapshot, List styles) {
    super();
    this.experimentSnapshot = experimentSnapshot;
    this.styles = styles;
  }

  @Override
  public boolean visitStyleGroup(VariantRef variantRef) {
    variantRef.addStylesTo(this.styles);
    return true;
  }

  @Override
  public boolean visitStyleItem(StyleItem item) {
    this.styles.add(item.getStyleName());
    return true;
  }

}
