/*
 * Turns a CPU budget into a checkpoint: check() throws a page timeout error once the budget is
 * exceeded, while NOOP never throws.
 */
package app.util;

import com.syvifen.data.Page;

import budget.CpuBudget;
import lombok.SneakyThrows;

public class TimeoutGuard {
  private CpuBudget budget;
  
  public static final TimeoutGuard NOOP = new TimeoutGuard(CpuBudget.DEFAULT) {
    @Override
    public void check() {}
  };
  
  public TimeoutGuard(CpuBudget budget) {
    this.budget = budget;
  }

  @SneakyThrows
  public void check() {
    if (!budget.isWithinLimit()) {
      throw new Page.PageError(Page.ErrorType.TimeoutException);
    }
  }
}
