// 读出当前关卡的目标类型与目标数，简介界面在关卡加载前就要显示
public class ResultAction
{
    public void execute()
    {
        // Each levels row needs at least two entries; only the first two are read.
        int[] level = Game.levels[Game.currentLevel()];
        Game.goalType = level[0];
        Game.goalTarget = level[1];
    }
}
